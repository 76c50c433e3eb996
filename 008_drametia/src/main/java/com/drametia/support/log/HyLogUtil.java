/*
 * Writes INFO or SEVERE records through java.util.logging. The logger is named after the source
 * class, or after a fixed package-level name when no source or a null source is given, so
 * configuring that name covers all default messages.
 */
package com.drametia.support.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志工具：按来源类写信息与错误日志（java.util.logging）。
 */
public class HyLogUtil {

	private static final String DEFAULT_LOGGER = "com.drametia";

	private HyLogUtil() {
	}

	public static void logInfo(String message) {
		Logger.getLogger(DEFAULT_LOGGER).log(Level.INFO, message);
	}

	public static void logInfo(Class<?> source, String message) {
		Logger.getLogger(source == null ? DEFAULT_LOGGER : source.getName()).log(Level.INFO, message);
	}

	public static void logError(String message) {
		Logger.getLogger(DEFAULT_LOGGER).log(Level.SEVERE, message);
	}

	public static void logError(Class<?> source, String message) {
		Logger.getLogger(source == null ? DEFAULT_LOGGER : source.getName()).log(Level.SEVERE, message);
	}
}
