/*
 * Date helpers around one fixed pattern; formatGHSJ simply calls formatDate.
 */
package com.drametia.support.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateUtil {

	/** 日期时间格式 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateUtil() {
	}

	/**
	 * 毫秒时刻转为日期。
	 */
	public static Date formateDate(long millis) {
		return new Date(millis);
	}

	/**
	 * 日期显示为 "yyyy-MM-dd HH:mm:ss"；null 为空串。
	 */
	public static String formatDate(Date date) {
		// A new SimpleDateFormat is built on each call because that class isn't thread-safe; it
		// formats in the JVM's default time zone.
		return date == null ? "" : new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
	}

	/**
	 * 更换时间的显示（"yyyy-MM-dd HH:mm:ss"）；null 为空串。
	 */
	public static String formatGHSJ(Date date) {
		return formatDate(date);
	}
}
