/*
 * Loads a properties file from the local file system into a Properties object, or returns null
 * when the file cannot be read.
 */
package com.drametia.basic.config.property;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取本地的 properties 文件。
 */
public class PropertyUtil {

	private PropertyUtil() {
	}

	/**
	 * 读取 properties 文件（标准格式，ISO-8859-1 与 \\u 转义）；文件不能读时为 null。
	 */
	public static Properties getLocalProperty(String filePath) {
		Properties properties = new Properties();
		try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
			properties.load(in);
			return properties;
		} catch (IOException e) {
			// The error is only printed, so callers must check for null before using the result.
			e.printStackTrace();
			return null;
		}
	}
}
