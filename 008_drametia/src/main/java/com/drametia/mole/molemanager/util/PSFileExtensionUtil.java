/*
 * Derives the file-dialog filter "*.mqd" and its display name from MQD_EXTENSION, so changing the
 * extension updates both; there are no instances.
 */
package com.drametia.mole.molemanager.util;

/**
 * 进度结算中用到的计价工程文件扩展名：新建进度结算工程时可以选择计价工程文件（*.mqd）作为基础工程。
 */
public class PSFileExtensionUtil {

	/** 计价工程文件扩展名 */
	public static final String MQD_EXTENSION = ".mqd";

	/** 计价工程文件过滤 */
	public static final String MQD_EXTENSION_FILTER = "*" + MQD_EXTENSION;

	/** 计价工程文件过滤名称 */
	public static final String MQD_EXTENSION_FILTER_NAME = "计价工程文件(" + MQD_EXTENSION_FILTER + ")";

	private PSFileExtensionUtil() {
	}
}
