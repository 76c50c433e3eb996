/*
 * Reports whether the JVM runs on 64-bit x86, from the lowercased os.arch property; a missing
 * property counts as not.
 */
package com.drametia.support.platform;

/**
 * 运行平台的信息。
 */
public class PlatFormUtil {

	private PlatFormUtil() {
	}

	/**
	 * 运行在 64 位 x86 平台（os.arch 为 amd64 或 x86_64）。
	 */
	public static boolean isX86_64OS() {
		String arch = System.getProperty("os.arch", "").toLowerCase();
		return "amd64".equals(arch) || "x86_64".equals(arch);
	}
}
