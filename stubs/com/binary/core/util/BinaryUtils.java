// Stand-in for com.binary.core.util.BinaryUtils of the maker's Binary core library (not available):
// only the members this project calls.
package com.binary.core.util;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class BinaryUtils {

	private BinaryUtils() {
	}

	/**
	 * null, an empty char sequence, an empty collection, map or array is empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

	/**
	 * The current time as the number yyyyMMddHHmmss, e.g. 20170531093619.
	 */
	public static long getNumberDateTime() {
		return getNumberDateTime(new Date());
	}

	/**
	 * The date as the number yyyyMMddHHmmss in the default time zone.
	 */
	public static long getNumberDateTime(Date date) {
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(date));
	}
}
