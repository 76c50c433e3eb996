/*
 * Orders items of the same kind by length, smallest first when ascending; switching the direction
 * puts the largest first, while directories stay ahead of files.
 */
package com.drametia.atom.shell.windowsexplorer.comparator;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

/**
 * 大小比较器
 */
public class LengthComparator extends FileComparator {
	@Override
	protected int compareFile(FileWrapper fileWrapper1, FileWrapper fileWrapper2) {
		Long length1 = fileWrapper1.getLength();
		Long length2 = fileWrapper2.getLength();
		if (sortByAsc()) {
			return length1.compareTo(length2);
		}
		else {
			return length2.compareTo(length1);
		}
	}

	@Override
	public SortField getSortField() {
		return SortField.LENGTH;
	}
}
