/*
 * Base comparator that always puts directories before files, then hands pairs of the same kind to
 * compareFile, which subclasses override; the default treats them as equal. Each subclass names
 * its SortField, and one mutable flag chooses ascending or descending order.
 */
package com.drametia.atom.shell.windowsexplorer.comparator;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

import java.util.Comparator;

/**
 * 文件比较器抽象类
 */
public abstract class FileComparator implements Comparator<FileWrapper> {
	private boolean sortByAsc = true;

	@Override
	public int compare(FileWrapper fileWrapper1, FileWrapper fileWrapper2) {
		// Example: a directory against a file gives -1, so the directory sorts first whatever the
		// value of sortByAsc.
		if (fileWrapper1.isDirectory() && fileWrapper2.isDirectory() || !fileWrapper1.isDirectory() && !fileWrapper2.isDirectory()) {
			return compareFile(fileWrapper1, fileWrapper2);
		}
		else {
			if (fileWrapper1.isDirectory()) {
				return -1;
			}
			else {
				return 1;
			}
		}
	}

	/**
	 * fileWrapper1与fileWrapper2都为文件夹或都不为文件夹
	 */
	protected int compareFile(FileWrapper fileWrapper1, FileWrapper fileWrapper2) {
		return 0;
	}

	protected abstract SortField getSortField();

	public boolean sortBy(SortField sortField) {
		if (getSortField() == sortField) {
			return true;
		}
		return false;
	}

	/**
	 * 按升序或者降序排序
	 * 
	 * @return true：按升序排序
	 */
	public boolean sortByAsc() {
		return sortByAsc;
	}

	/**
	 * 切换升序排序或者降序排序
	 */
	public void switchSortType() {
		sortByAsc = !sortByAsc;
	}

}
