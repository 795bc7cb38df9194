// Stand-in for the maker's licence library: an item granted where the licence's list shares a value with the expected list.
package com.telnorio.t3series.license;

import java.util.Arrays;
import java.util.Collections;

public class IntersectionLicenseItem extends LicenseItem {
	public IntersectionLicenseItem(String key, String value) {
		super(key, value);
	}

	@Override
	public boolean isGranted(String licensed) {
		return licensed != null && getValue() != null
				&& !Collections.disjoint(Arrays.asList(licensed.split(",")), Arrays.asList(getValue().split(",")));
	}
}
