/*
 * Stand-in for db4o (com.db4o.ObjectSet), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o;

import java.util.List;

/**
 * The result of a query, in query order.
 */
public interface ObjectSet<T> extends List<T> {
}
