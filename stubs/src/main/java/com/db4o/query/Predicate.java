/*
 * Stand-in for db4o (com.db4o.query.Predicate), which no registry here serves.
 * Written for this program's callers only; not the db4o library.
 */
package com.db4o.query;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * A native query: the stored objects of the type match() takes for which match() returns true.
 */
public abstract class Predicate<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract boolean match(T candidate);

	/**
	 * The type of object this predicate examines: the parameter type of the most specific match
	 * method declared by the subclass.
	 */
	public Class<?> extentType() {
		// Always derived from match(); db4o's Predicate can also take the extent type through a
		// constructor.
		for (Class<?> cls = getClass(); cls != null && cls != Predicate.class; cls = cls.getSuperclass()) {
			for (Method m : cls.getDeclaredMethods()) {
				if ("match".equals(m.getName()) && m.getParameterCount() == 1 && !m.isBridge()
						&& m.getParameterTypes()[0] != Object.class) {
					return m.getParameterTypes()[0];
				}
			}
		}
		return Object.class;
	}
}
