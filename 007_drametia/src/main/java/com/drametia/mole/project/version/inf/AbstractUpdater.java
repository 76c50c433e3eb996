/*
 * Base class for upgraders, each bound to one target file version. Versions are compared by number
 * at each dotted level.
 */
package com.drametia.mole.project.version.inf;

import com.drametia.atom.cost.business.project.Project;

/**
 * 工程文件版本升级：每个升级器对应一个文件版本，打开低于该版本的工程文件时对工程执行升级
 */
public abstract class AbstractUpdater {

	/** 升级到的文件版本，如 "9.0" */
	private final String version;

	public AbstractUpdater(String version) {
		this.version = version;
	}

	/**
	 * 文件版本低于本升级器的版本时需要升级；空版本视为最早的版本
	 */
	public boolean needUpdate(String fileVersion) {
		// An empty or null file version splits to no parts, which all read as 0, so e.g. a null
		// file version against "9.0" compares 0 < 9 and needs the update.
		return compareVersion(fileVersion, version) < 0;
	}

	/**
	 * 升级工程
	 * 
	 * @param project 工程
	 * @param withProcess 是否同时处理计算等后续过程
	 */
	public abstract void updateProject(Project project, boolean withProcess);

	/**
	 * 按各级数字比较版本号，"9.10" 大于 "9.9"
	 */
	static int compareVersion(String ver1, String ver2) {
		// Missing levels count as 0 and a level that is not a number reads as 0, so "9" equals
		// "9.0" and "9.10" is newer than "9.9" because 10 > 9.
		String[] v1 = ver1 == null || ver1.trim().isEmpty() ? new String[0] : ver1.trim().split("\\.");
		String[] v2 = ver2 == null || ver2.trim().isEmpty() ? new String[0] : ver2.trim().split("\\.");
		int len = Math.max(v1.length, v2.length);
		for (int i = 0; i < len; i++) {
			int n1 = i < v1.length ? toInt(v1[i]) : 0;
			int n2 = i < v2.length ? toInt(v2[i]) : 0;
			if (n1 != n2) {
				return n1 < n2 ? -1 : 1;
			}
		}
		return 0;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
