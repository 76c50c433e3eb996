/*
 * Orders items of the same kind by name with String.compareTo, which is case-sensitive, so "B"
 * sorts before "a" in ascending order.
 */
package com.drametia.atom.shell.windowsexplorer.comparator;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

/**
 * 名称比较器
 */
public class NameComparator extends FileComparator {
	@Override
	protected int compareFile(FileWrapper fileWrapper1, FileWrapper fileWrapper2) {
		if (sortByAsc()) {
			return fileWrapper1.getName().compareTo(fileWrapper2.getName());
		}
		else {
			return fileWrapper2.getName().compareTo(fileWrapper1.getName());
		}
	}
	
	@Override
	public SortField getSortField() {
		return SortField.NAME;
	}
}
