// Stand-in for the maker's utility library: collection helpers.
package com.telnorio.t3series.util;

import java.util.List;

public class CollectionUtil {

	public static int indexOf(List<?> list, Object value) {
		return list == null ? -1 : list.indexOf(value);
	}
}
