/*
 * Part of the stand-in for db4o (no registry here serves it): a query over the objects of a
 * FileObjectContainer, by class, by field values and with field ordering.
 */
package com.db4o.internal;

import com.db4o.ObjectSet;
import com.db4o.query.Constraint;
import com.db4o.query.Constraints;
import com.db4o.query.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SodaQuery implements Query {

	private final FileObjectContainer container;

	private final SodaQuery root;

	private final SodaQuery parent;

	private final String fieldName;

	private final Map<String, SodaQuery> children = new LinkedHashMap<String, SodaQuery>();

	/** Constraints that must all hold (shared by the whole query, kept on the root). */
	private final List<ValueConstraint> topLevel;

	/** Fields to sort by, in call order (kept on the root). */
	private final List<SodaQuery> orderBy;

	private final List<Boolean> orderAscending;

	SodaQuery(FileObjectContainer container) {
		this.container = container;
		this.root = this;
		this.parent = null;
		this.fieldName = null;
		this.topLevel = new ArrayList<ValueConstraint>();
		this.orderBy = new ArrayList<SodaQuery>();
		this.orderAscending = new ArrayList<Boolean>();
	}

	private SodaQuery(SodaQuery parent, String fieldName) {
		this.container = parent.container;
		this.root = parent.root;
		this.parent = parent;
		this.fieldName = fieldName;
		this.topLevel = null;
		this.orderBy = null;
		this.orderAscending = null;
	}

	@Override
	public Constraint constrain(Object constraint) {
		ValueConstraint c = new ValueConstraint(root, this, constraint);
		root.topLevel.add(c);
		return c;
	}

	@Override
	public Query descend(String name) {
		SodaQuery child = children.get(name);
		if (child == null) {
			child = new SodaQuery(this, name);
			children.put(name, child);
		}
		return child;
	}

	@Override
	public Constraints constraints() {
		return new AllConstraints(root);
	}

	@Override
	public Query orderAscending() {
		root.orderBy.add(this);
		root.orderAscending.add(Boolean.TRUE);
		return this;
	}

	/**
	 * Unlike the other query entry points, execute reads the container without a closed check, so
	 * it still runs after close, where db4o throws DatabaseClosedException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> ObjectSet<T> execute() {
		FileObjectContainer.ResultSet<T> result = new FileObjectContainer.ResultSet<T>();
		List<ValueConstraint> conditions = new ArrayList<ValueConstraint>(root.topLevel);
		for (Object obj : container.getObjects()) {
			boolean ok = true;
			for (ValueConstraint c : conditions) {
				if (!c.holds(obj)) {
					ok = false;
					break;
				}
			}
			if (ok) {
				result.add((T) obj);
			}
		}
		if (!root.orderBy.isEmpty()) {
			Collections.sort(result, new Comparator<T>() {
				@Override
				public int compare(T a, T b) {
					for (int i = 0; i < root.orderBy.size(); i++) {
						SodaQuery key = root.orderBy.get(i);
						int cmp = compareValues(key.valueOf(a), key.valueOf(b));
						if (cmp != 0) {
							return root.orderAscending.get(i) ? cmp : -cmp;
						}
					}
					return 0;
				}
			});
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	boolean isRoot() {
		return parent == null;
	}

	/**
	 * The value this node reaches from a stored object: the object itself on the root, else the
	 * named field of the parent's value (null where a field is missing).
	 */
	Object valueOf(Object obj) {
		if (parent == null) {
			return obj;
		}
		Object owner = parent.valueOf(obj);
		if (owner == null) {
			return null;
		}
		Field field = findField(owner.getClass(), fieldName);
		if (field == null) {
			return null;
		}
		try {
			return field.get(owner);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	private static Field findField(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (RuntimeException e) {
				return null;
			}
		}
		return null;
	}

	List<ValueConstraint> topLevel() {
		return topLevel;
	}
}
