/*
 * Wraps a PalDB reader and synchronizes every call on the wrapper instance, so reads from several
 * threads and close never overlap.
 */
package com.drametia.support.store.db.api;

/**
 * 存储的读取器。PalDB 的读取器不能同时读，多个线程共用一个读取器时一次读一个。
 */
public class StoreReader {

	private final com.linkedin.paldb.api.StoreReader reader;

	StoreReader(com.linkedin.paldb.api.StoreReader reader) {
		this.reader = reader;
	}

	/**
	 * 键的值；没有该键时为 null。
	 */
	public synchronized Object get(Object key) {
		return reader.get(key);
	}

	/**
	 * 键的字符串值；没有该键时为 null。
	 */
	public synchronized String getString(String key) {
		return reader.getString(key);
	}

	/**
	 * 键的整数值。
	 * @throws NotFoundException 没有该键
	 */
	public synchronized int getInt(String key) throws NotFoundException {
		// PalDB's not-found exception is translated into this package's checked one, so callers
		// never depend on the PalDB type; only the key goes into the new message.
		try {
			return reader.getInt(key);
		} catch (com.linkedin.paldb.api.NotFoundException e) {
			throw new NotFoundException(key);
		}
	}

	/**
	 * Synchronized like the reads, so closing waits until any read in progress on this wrapper has
	 * returned.
	 */
	public synchronized void close() {
		reader.close();
	}
}
