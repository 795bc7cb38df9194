// Stand-in for the maker's utility library: number helpers.
package com.telnorio.t3series.util;

import java.util.Collection;

public class NumberUtil {

	/** The number, or -1 where the text is not a whole number. */
	public static int toInteger(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NullPointerException | NumberFormatException e) {
			return -1;
		}
	}

	public static Integer add(int a, int b) {
		return a + b;
	}

	public static double multiply(double a, double b) {
		return a * b;
	}

	public static double divide(double a, double b) {
		return a / b;
	}

	public static Double sum(Collection<? extends Number> values) {
		double sum = 0;
		for (Number value : values) {
			sum += value.doubleValue();
		}
		return sum;
	}
}
