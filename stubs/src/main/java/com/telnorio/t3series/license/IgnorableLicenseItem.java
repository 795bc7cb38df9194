// Stand-in for the maker's licence library: an item that any licence grants.
package com.telnorio.t3series.license;

public class IgnorableLicenseItem extends LicenseItem {
	public IgnorableLicenseItem(String key, String value) {
		super(key, value);
	}

	@Override
	public boolean isGranted(String licensed) {
		return true;
	}
}
