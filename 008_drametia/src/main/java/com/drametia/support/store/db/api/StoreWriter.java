/*
 * Thin wrapper over a PalDB writer: pairs go in through put and the file is produced when close is
 * called, so every put must come before close.
 */
package com.drametia.support.store.db.api;

/**
 * 存储的写出器：关闭时写出文件。
 */
public class StoreWriter {

	private final com.linkedin.paldb.api.StoreWriter writer;

	StoreWriter(com.linkedin.paldb.api.StoreWriter writer) {
		this.writer = writer;
	}

	public void put(Object key, Object value) {
		writer.put(key, value);
	}

	public void close() {
		writer.close();
	}
}
