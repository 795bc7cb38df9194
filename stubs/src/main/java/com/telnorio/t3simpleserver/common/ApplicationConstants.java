// Stand-in for the maker's server framework: the configuration folder under t3.home.
package com.telnorio.t3simpleserver.common;

import java.io.File;

public class ApplicationConstants {
	public static final String PATH_CONFIG = new File(System.getProperty("t3.home", "."), "conf").getAbsolutePath()
			+ File.separator;
}
