/*
 * Builds folder paths from the conf folder, each ending with a separator so callers can append
 * file names.
 */
package com.telnorio.t3platform.common;

import java.io.File;

/**
 * Paths under {@code t3.home} (a system property, default the working directory) and the version.
 */
public class ApplicationConstants {
	public static final String HOME_PROPERTY = "t3.home";

	public static String getConfigPath() {
		// Read on every call, so a later change to the property takes effect.
		return new File(System.getProperty(HOME_PROPERTY, "."), "conf").getAbsolutePath() + File.separator;
	}

	public static String getCommonConfigPath() {
		return getConfigPath() + "common" + File.separator;
	}

	public static String getLicensePath() {
		return getConfigPath() + "license" + File.separator;
	}

	public static String getMajorVersion() {
		return "1";
	}
}
