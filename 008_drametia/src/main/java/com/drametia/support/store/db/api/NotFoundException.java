/*
 * Checked exception thrown by StoreReader.getInt in place of PalDB's own not-found exception; its
 * message names the missing key.
 */
package com.drametia.support.store.db.api;

/**
 * 存储中没有要读的键。
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(Object key) {
		super("The key '" + key + "' was not found");
	}
}
