/*
 * Stand-in for db4o (com.db4o.reflect.jdk.JdkReflector), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.reflect.jdk;

import com.db4o.reflect.Reflector;

/**
 * Resolves stored classes through the given class loader.
 */
public class JdkReflector implements Reflector {

	/**
	 * Only the loader is kept: db4o's JdkReflector also reflects classes and fields, which this
	 * stub does not.
	 */
	private final ClassLoader classLoader;

	public JdkReflector(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
