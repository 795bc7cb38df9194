// Stand-in for the maker's licence library: one value that a licence must grant.
package com.telnorio.t3series.license;

public abstract class LicenseItem {
	private final String key;
	private final String value;

	protected LicenseItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** Whether the value that a licence holds for this key grants the expected one. */
	public abstract boolean isGranted(String licensed);
}
