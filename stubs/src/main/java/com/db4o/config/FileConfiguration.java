/*
 * Stand-in for db4o (com.db4o.config.FileConfiguration), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.config;

/**
 * Settings of the store file.
 */
public interface FileConfiguration {

	/**
	 * @param flag true to hold an exclusive lock on the file while it is open
	 */
	void lockDatabaseFile(boolean flag);
}
