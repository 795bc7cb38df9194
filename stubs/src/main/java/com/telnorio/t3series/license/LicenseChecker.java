// Stand-in for the maker's licence library. A licence is valid only when its signature verifies against the maker's
// key, which this stand-in does not have: every check here refuses.
package com.telnorio.t3series.license;

import java.util.List;
import java.util.Map;

public class LicenseChecker {

	/** Whether a signed licence with these values grants every expected item; refused here, as no signature verifies. */
	public boolean checkExpectedValues(Map<String, String> licenseValues, List<? extends LicenseItem> expected) {
		if (licenseValues == null || expected == null || !isSignatureVerified(licenseValues)) {
			return false;
		}
		for (LicenseItem item : expected) {
			if (!item.isGranted(licenseValues.get(item.getKey()))) {
				return false;
			}
		}
		return true;
	}

	private boolean isSignatureVerified(Map<String, String> licenseValues) {
		return false;
	}
}
