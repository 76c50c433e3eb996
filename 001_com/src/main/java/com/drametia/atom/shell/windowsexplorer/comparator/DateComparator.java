/*
 * Orders items of the same kind by modification date, oldest first when ascending and newest first
 * after the direction is switched; directories still come before files.
 */
package com.drametia.atom.shell.windowsexplorer.comparator;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

/**
 * 日期比较器
 */
public class DateComparator extends FileComparator {
	@Override
	protected int compareFile(FileWrapper fileWrapper1, FileWrapper fileWrapper2) {
		Long date1 = fileWrapper1.getModifiedDate();
		Long date2 = fileWrapper2.getModifiedDate();
		if (sortByAsc()) {
			return date1.compareTo(date2);
		}
		else {
			return date2.compareTo(date1);
		}
	}

	@Override
	public SortField getSortField() {
		return SortField.DATE;
	}
}
