// Stand-in for the maker's server framework: the configuration folder under t3.home.
package com.telnorio.t3simpleserver.common;

public class ApplicationConstants {
	public static final String PATH_CONFIG = com.telnorio.t3platform.common.ApplicationConstants.getConfigPath();
}
