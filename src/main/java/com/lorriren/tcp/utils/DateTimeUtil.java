/*
 * Formats the current time with a SimpleDateFormat pattern, using yyyy-MM-dd HH:mm:ss when the
 * pattern is null.
 */
package com.lorriren.tcp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

	public static String getCurrenteDate(String format) {
		return new SimpleDateFormat(null == format ? "yyyy-MM-dd HH:mm:ss" : format).format(new Date());
	}
}
