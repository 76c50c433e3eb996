/*
 * Loads an xls or xlsx file lazily into a POIBook and caches the outcome. The first getBook call
 * reads the file through WorkbookFactory; every later call returns the same book, or the same
 * null. getBook is synchronized, so concurrent first calls read the file only once.
 */
package com.drametia.basic.ui.poi;

import java.io.File;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 读取 Excel 文件（xls 或 xlsx），构造只读的 {@link POIBook}。第一次调用 {@link #getBook()} 时读取。
 */
public class POIBuilder {

	/** 文件路径 */
	private final String filePath;

	/** 读取结果 */
	private POIBook book;

	/** 是否已读取 */
	private boolean loaded;

	/**
	 * @param filePath Excel 文件路径
	 */
	public POIBuilder(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return 工作簿；文件不存在或无法读取时为 null
	 */
	public synchronized POIBook getBook() {
		if (!loaded) {
			// The flag is set before load, so a failed read is cached as null too and is never
			// retried.
			loaded = true;
			book = load();
		}
		return book;
	}

	private POIBook load() {
		if (filePath == null) {
			return null;
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			return null;
		}
		// Opens the file read-only with no password, and try-with-resources closes the workbook
		// once POIBook has copied its contents. Any failure, such as a malformed or encrypted
		// file, is printed and becomes null.
		try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
			return new POIBook(workbook);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
