/*
 * Stand-in for db4o (com.db4o.query.Query), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.query;

import com.db4o.ObjectSet;

/**
 * A query node: the root selects stored objects, descend(field) reaches a field of them.
 */
public interface Query {

	/**
	 * On the root a Class keeps the instances of that class; on a field node the field value is
	 * compared with the given value.
	 */
	Constraint constrain(Object constraint);

	/** The node of the named field (of the objects this node reaches). */
	Query descend(String fieldName);

	/** All constraints added so far. */
	Constraints constraints();

	/** Sorts the result by this field, ascending; earlier order calls sort first. */
	Query orderAscending();

	/** Runs the query over the stored objects. */
	<T> ObjectSet<T> execute();
}
