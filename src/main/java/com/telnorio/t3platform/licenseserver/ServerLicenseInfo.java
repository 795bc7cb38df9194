/*
 * Supplies the fixed license items that ExpectedValueAbstract works with, built from a map of
 * actual values. The map is keyed by strings derived at class load. Five items take their value
 * from the map, and the sixth is an ignorable item with an empty value.
 */
package com.telnorio.t3platform.licenseserver;

import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3series.license.DefaultLicenseItem;
import com.telnorio.t3series.license.ExpectedValueAbstract;
import com.telnorio.t3series.license.IgnorableLicenseItem;
import com.telnorio.t3series.license.IntersectionLicenseItem;
import com.telnorio.t3series.license.LicenseItem;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ServerLicenseInfo extends ExpectedValueAbstract {
	private Map<String, String> values;
	
	public ServerLicenseInfo(Map<String, String> values) {
		// The map is stored as given, so later changes to it show up on the next call.
		this.values = values;
	}
	
	@Override
	protected List<LicenseItem> getFixedLicenseItemValues() {
		// LicenseManager.p is read once per call; whenever it is nonzero the static flag
		// T3SimpleInternalServer.m is inverted, so repeated calls toggle it back and forth.
		final int flag = LicenseManager.p;
		

		// Items go in the order of keys 3, 2, 4, 1, 0, then 5: four intersection items, one
		// default item for key 4, and the ignorable one last.
		List<LicenseItem> result = new Vector<LicenseItem>();
		
		result.add(new IntersectionLicenseItem(keys[3], values.get(keys[3])));
		result.add(new IntersectionLicenseItem(keys[2], values.get(keys[2])));
		result.add(new DefaultLicenseItem(keys[4], values.get(keys[4])));
		result.add(new IntersectionLicenseItem(keys[1], values.get(keys[1])));
		result.add(new IntersectionLicenseItem(keys[0], values.get(keys[0])));
		result.add(new IgnorableLicenseItem(keys[5], ""));
		
		if (flag != 0) {
			T3SimpleInternalServer.m = !T3SimpleInternalServer.m;
		}
		
		return result;
	}
	
	private static final String[] keys = {
		fromChars(toChars(",Q\027d")),
		fromChars(toChars("-Z\001~X-J\035")),
		fromChars(toChars("7[\026fI6w\000")),
		fromChars(toChars("4L\013tY'J-t")),
		fromChars(toChars("2[\026cE+P")),
		fromChars(toChars("!F\024y^=")),
	};
	
	/**
	 * Only single-character inputs change, XORed with ','.
	 */
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= ',';
		} 
		
		return chars;
	}
	
	private static String fromChars(char[] chars) {
		int i = 0;
		int m = chars.length;
		
		while (i < m) {
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ 'D');
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ '>');
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ 'd');
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ '\u0010');
					break;
				default:
					chars[i] = (char) (chars[i] ^ ',');
			}
			++i;
		}

		return new String(chars).intern();
	}
}
