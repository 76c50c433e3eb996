/*
 * Stand-in for db4o (com.db4o.config.EmbeddedConfiguration), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.config;

/**
 * Configuration of an embedded (local file) store.
 */
public interface EmbeddedConfiguration {

	CommonConfiguration common();

	FileConfiguration file();
}
