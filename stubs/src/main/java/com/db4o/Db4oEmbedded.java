/*
 * Stand-in for db4o (com.db4o.Db4oEmbedded), which no registry here serves.
 * Written for this program's callers only; not the db4o library. The store file holds the
 * stored objects as an XStream XML list (not db4o's own file format).
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;
import com.db4o.internal.FileObjectContainer;
import com.db4o.internal.StoreConfiguration;

/**
 * Opens local object store files.
 */
public class Db4oEmbedded {

	private Db4oEmbedded() {
	}

	public static EmbeddedConfiguration newConfiguration() {
		return new StoreConfiguration();
	}

	/**
	 * Opens the store in the file, creating an empty store if the file does not exist.
	 *
	 * @throws IllegalStateException if the file cannot be read as a store
	 */
	public static ObjectContainer openFile(EmbeddedConfiguration config, String databaseFileName) {
		// A locked or unreadable file gives IllegalStateException here; db4o throws its own types,
		// such as DatabaseFileLockedException.
		return FileObjectContainer.open((StoreConfiguration) config, databaseFileName);
	}
}
