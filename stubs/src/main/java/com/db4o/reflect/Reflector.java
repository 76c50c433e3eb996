/*
 * Stand-in for db4o (com.db4o.reflect.Reflector), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.reflect;

/**
 * Supplies the class loader the stand-in store resolves stored classes with.
 */
public interface Reflector {

	/**
	 * @return the loader stored classes are resolved with
	 */
	ClassLoader getClassLoader();
}
