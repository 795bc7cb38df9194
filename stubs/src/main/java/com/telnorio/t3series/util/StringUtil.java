// Stand-in for the maker's utility library: string helpers.
package com.telnorio.t3series.util;

import java.util.regex.Pattern;

public class StringUtil {

	/** A search keyword ('*' for any text) as a regular expression that finds it anywhere; empty matches all. */
	public static String convertRegularExpression(String keyword) {
		StringBuilder regex = new StringBuilder(".*");
		for (String part : keyword.split("\\*")) {
			if (!part.isEmpty()) {
				regex.append(Pattern.quote(part)).append(".*");
			}
		}
		return regex.toString();
	}
}
