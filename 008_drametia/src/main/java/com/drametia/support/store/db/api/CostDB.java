/*
 * Static entry point that builds configurations, readers and writers over PalDB. It wraps each
 * PalDB object so callers only see this package's types, and unwraps the Configuration through
 * getDelegate on every create call.
 */
package com.drametia.support.store.db.api;

import java.io.File;

import com.linkedin.paldb.api.PalDB;

/**
 * 一次写入的键值存储文件的入口：写出器把键值对写成一个文件，读取器读回。由 PalDB 完成存储。
 */
public class CostDB {

	private CostDB() {
	}

	/**
	 * 新的默认设置。
	 */
	public static Configuration newConfiguration() {
		return new Configuration(PalDB.newConfiguration());
	}

	/**
	 * 读取存储文件。
	 */
	public static StoreReader createReader(File file, Configuration config) {
		return new StoreReader(PalDB.createReader(file, config.getDelegate()));
	}

	/**
	 * 新建写出器，关闭时写出文件（已有的文件被替换）。
	 */
	public static StoreWriter createWriter(File file, Configuration config) {
		return new StoreWriter(PalDB.createWriter(file, config.getDelegate()));
	}
}
