// Stand-in for the maker's utility library: date formats.
package com.telnorio.t3series.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormatUtil {

	public static DateFormat getDashDateFullFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public static DateFormat getOnlyMonthFormat() {
		return new SimpleDateFormat("yyyy-MM");
	}
}
