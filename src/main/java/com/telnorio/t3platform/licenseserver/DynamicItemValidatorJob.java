/*
 * Runs as a Quartz job that checks the license's dynamic values and reports a change when they no
 * longer match. It reads a LicenseChecker and a LicenseManager from the job's data map under keys
 * built at class load. It then asks the checker to compare the manager's dynamic values against
 * its dynamic items. Both entries must be in the map, with those types, before the job fires.
 */
package com.telnorio.t3platform.licenseserver;

import com.telnorio.t3series.license.LicenseChecker;

import java.util.List;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DynamicItemValidatorJob implements Job {
	private static final String LICENSE_MANAGER;
	public static final String LICENSE_CHECKER;
	public static final String DYNAMIC_ITEM_VALIDATOR;
	
	static {
		// Each key is built once, when the class loads, and interned, so it is the same String
		// instance as any other interned copy of that text.
		LICENSE_MANAGER = fromChars(toChars("/(^\00760$p\0036\"&X\020"));
		LICENSE_CHECKER = fromChars(toChars("/(^\00760$~\012= *X\020"));
		DYNAMIC_ITEM_VALIDATOR = fromChars(toChars("'8S\0035*\"t\026=.\027\\\0161' I\015*"));
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		JobDataMap jobDataMap = jec.getJobDetail().getJobDataMap();
		LicenseChecker validator = (LicenseChecker) 
				jobDataMap.get(DynamicItemValidatorJob.LICENSE_CHECKER);
		
		LicenseManager licenseManager = (LicenseManager) 
				jobDataMap.get(DynamicItemValidatorJob.LICENSE_MANAGER);
		
		List items = licenseManager.getDynamicItems();
		
		boolean result = validator.checkExpectedValues(
				licenseManager.getDynamicValues(), items);
		
		try {
			// A false result means the expected values no longer hold, so the manager is told the
			// license file changed; a true result does nothing.
			if (result == false) {
				licenseManager.licenseFileChanged();
			}
		} catch (JobExecutionException e) {
			throw e;
		}

	}
	
	/**
	 * Only a one-character input is altered, its single char XORed with 0x58; longer strings pass
	 * through unchanged, and the array is changed in place.
	 */
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x58;
		} 
		
		return chars;
	}
	
	/**
	 * XORs each char with a key char picked by index modulo 5, cycling C, A, =, b, X; for example
	 * index 7 gives 7 % 5 = 2 and is XORed with '='.
	 */
	private static String fromChars(char[] chars) {
		int i = 0;
		int m = chars.length;
		
		while (i < m) {
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ 'C');
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ 'A');
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ '=');
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ 'b');
					break;
				default:
					chars[i] = (char) (chars[i] ^ 'X');
			}
			++i;
		}

		return new String(chars).intern();
	}
}
