/*
 * Wraps a PalDB configuration so callers can set store options by name; CostDB creates it and
 * hands the wrapped object on when opening a reader or writer.
 */
package com.drametia.support.store.db.api;

/**
 * 存储的设置，名称到值（如 "compression.enabled"、"mmap.data.enabled"）。
 */
public class Configuration {

	private final com.linkedin.paldb.api.Configuration delegate;

	Configuration(com.linkedin.paldb.api.Configuration delegate) {
		this.delegate = delegate;
	}

	public void set(String name, String value) {
		delegate.set(name, value);
	}

	com.linkedin.paldb.api.Configuration getDelegate() {
		return delegate;
	}
}
