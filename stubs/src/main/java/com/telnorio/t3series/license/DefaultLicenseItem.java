// Stand-in for the maker's licence library: an item the licence must hold exactly.
package com.telnorio.t3series.license;

public class DefaultLicenseItem extends LicenseItem {
	public DefaultLicenseItem(String key, String value) {
		super(key, value);
	}

	@Override
	public boolean isGranted(String licensed) {
		return licensed != null && licensed.equals(getValue());
	}
}
