// Stand-in for the maker's server framework: the values a server's licence must grant.
package com.telnorio.t3simpleserver.license;

import com.telnorio.t3series.license.DefaultLicenseItem;
import com.telnorio.t3series.license.IntersectionLicenseItem;
import com.telnorio.t3series.license.LicenseItem;

import java.util.ArrayList;
import java.util.List;

public class ServerLicenseValue {
	public static final String PRODUCT_ID = "productId";
	public static final String VERSION = "version";
	public static final String SERVER_ID = "serverId";
	private final String productId;
	private final String version;
	private String serverId;

	public ServerLicenseValue(String productId, String version) {
		this.productId = productId;
		this.version = version;
		this.serverId = productId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public List<LicenseItem> getExpectedValues() {
		List<LicenseItem> items = new ArrayList<LicenseItem>();
		items.add(new IntersectionLicenseItem(PRODUCT_ID, productId));
		items.add(new DefaultLicenseItem(VERSION, version));
		items.add(new IntersectionLicenseItem(SERVER_ID, serverId));
		return items;
	}
}
