/*
 * Stand-in for db4o (com.db4o.query.Constraint), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.query;

/**
 * One condition of a query. A value constraint compares with equal() unless another comparison is
 * chosen; constraints of one query must all hold unless joined with or().
 */
public interface Constraint {

	/** Joins this and the given constraint: both must hold. */
	Constraint and(Constraint with);

	/** Joins this and the given constraint: one of them must hold. */
	Constraint or(Constraint with);

	/** The value must equal the constraint's value. */
	Constraint equal();

	/** The string value must contain the constraint's value, ignoring case. */
	Constraint like();

	/** The string value must contain the constraint's value (case sensitive). */
	Constraint contains();

	/** The string value must start with the constraint's value. */
	Constraint startsWith(boolean caseSensitive);
}
