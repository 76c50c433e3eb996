/*
 * Stand-in for db4o (com.db4o.query.Constraints), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.query;

/**
 * All constraints of a query taken together (they must all hold).
 */
public interface Constraints extends Constraint {
}
