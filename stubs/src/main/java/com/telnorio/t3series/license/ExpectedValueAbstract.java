// Stand-in for the maker's licence library: the values a licence must grant.
package com.telnorio.t3series.license;

import java.util.List;

public abstract class ExpectedValueAbstract {
	protected abstract List<LicenseItem> getFixedLicenseItemValues();

	public List<LicenseItem> getExpectedValues() {
		return getFixedLicenseItemValues();
	}
}
