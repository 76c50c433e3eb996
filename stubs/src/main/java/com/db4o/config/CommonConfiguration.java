/*
 * Stand-in for db4o (com.db4o.config.CommonConfiguration), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.config;

import com.db4o.reflect.Reflector;

/**
 * Settings shared by every store: the reflectors whose class loaders resolve stored classes.
 */
public interface CommonConfiguration {

	/**
	 * Adds a reflector; every reflector given is consulted in turn when stored classes are resolved.
	 */
	void reflectWith(Reflector reflector);
}
