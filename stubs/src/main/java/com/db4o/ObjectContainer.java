/*
 * Stand-in for db4o (com.db4o.ObjectContainer), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o;

import com.db4o.query.Predicate;
import com.db4o.query.Query;

/**
 * An open store of objects kept in one local file.
 */
public interface ObjectContainer {

	/** A new query over the stored objects. */
	Query query();

	/** The stored objects of the predicate's type that it matches. */
	<T> ObjectSet<T> query(Predicate<T> predicate);

	/** Adds the object to the store (once); it is written on commit or close. */
	void store(Object obj);

	/** Writes the stored objects to the file. */
	void commit();

	/**
	 * Writes pending changes and closes the store.
	 *
	 * @return true if the store was open
	 */
	boolean close();
}
