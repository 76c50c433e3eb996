/*
 * Part of the stand-in for db4o (no registry here serves it): the configuration of a store.
 */
package com.db4o.internal;

import com.db4o.config.CommonConfiguration;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.config.FileConfiguration;
import com.db4o.reflect.Reflector;

import java.util.ArrayList;
import java.util.List;

public class StoreConfiguration implements EmbeddedConfiguration, CommonConfiguration, FileConfiguration {

	private final List<ClassLoader> classLoaders = new ArrayList<ClassLoader>();

	private boolean lockFile = true;

	@Override
	public CommonConfiguration common() {
		return this;
	}

	@Override
	public FileConfiguration file() {
		return this;
	}

	@Override
	public void reflectWith(Reflector reflector) {
		// Each call adds the reflector's loader and keeps the earlier loaders in use, whereas in
		// db4o a later reflectWith call replaces the configured reflector.
		ClassLoader loader = reflector.getClassLoader();
		if (loader != null && !classLoaders.contains(loader)) {
			classLoaders.add(loader);
		}
	}

	@Override
	public void lockDatabaseFile(boolean flag) {
		this.lockFile = flag;
	}

	public boolean isLockFile() {
		return lockFile;
	}

	/**
	 * A loader that tries each configured loader in turn, then this library's own.
	 */
	public ClassLoader getClassLoader() {
		final List<ClassLoader> loaders = new ArrayList<ClassLoader>(classLoaders);
		return new ClassLoader(StoreConfiguration.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				for (ClassLoader loader : loaders) {
					try {
						return Class.forName(name, false, loader);
					} catch (ClassNotFoundException e) {
						// try the next loader
					}
				}
				throw new ClassNotFoundException(name);
			}
		};
	}
}
