package com.drametia.support.store.db.api;

import java.io.File;

/**
 * 一次写入的键值存储文件的入口：写出器把键值对写成一个文件，读取器读回。
 * <p>
 * 键与值可以是 String、Integer、Long、byte[]。
 */
public class CostDB {

	private CostDB() {
	}

	/**
	 * 新的默认设置。
	 */
	public static Configuration newConfiguration() {
		return new Configuration();
	}

	/**
	 * 读取存储文件。
	 * @throws IllegalStateException 文件不能读或不是存储文件
	 */
	public static StoreReader createReader(File file, Configuration config) {
		return new StoreReader(file, config);
	}

	/**
	 * 新建写出器，关闭时写出文件（已有的文件被替换）。
	 */
	public static StoreWriter createWriter(File file, Configuration config) {
		return new StoreWriter(file, config);
	}
}
