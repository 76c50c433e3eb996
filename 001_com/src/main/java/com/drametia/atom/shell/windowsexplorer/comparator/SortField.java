/*
 * Lists the sortable columns, each with a display label and the comparator class that sorts by it.
 */
package com.drametia.atom.shell.windowsexplorer.comparator;

import java.lang.reflect.Constructor;

/**
 * 排序字段
 */
public enum SortField {
	NAME("名称", NameComparator.class),
	LENGTH("大小", LengthComparator.class),
	DATE("修改日期", DateComparator.class),
	;

	private String name;
	private Class<? extends FileComparator> clazz;

	private SortField(String name, Class<? extends FileComparator> clazz) {
		this.name = name;
		this.clazz = clazz;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Creates a fresh comparator through its public no-argument constructor, so each call starts
	 * ascending; any reflection failure returns null.
	 */
	public FileComparator newInstance() {
		try {
			Constructor<? extends FileComparator> constructor = clazz.getConstructor();
			return constructor.newInstance();
		}
		catch (Exception e) {
			return null;
		}
	}

}
