/*
 * Part of the stand-in for db4o (no registry here serves it): one condition of a SodaQuery, or
 * an and/or group of conditions.
 */
package com.db4o.internal;

import com.db4o.query.Constraint;

import java.util.List;

public class ValueConstraint implements Constraint {

	enum Mode {
		EQUAL, LIKE, CONTAINS, STARTS_WITH, AND, OR
	}

	private final SodaQuery root;

	private final SodaQuery node;

	private final Object value;

	private Mode mode = Mode.EQUAL;

	private boolean caseSensitive = true;

	private ValueConstraint left;

	private ValueConstraint right;

	ValueConstraint(SodaQuery root, SodaQuery node, Object value) {
		this.root = root;
		this.node = node;
		this.value = value;
	}

	private ValueConstraint(SodaQuery root, Mode mode, ValueConstraint left, ValueConstraint right) {
		this(root, null, null);
		this.mode = mode;
		this.left = left;
		this.right = right;
	}

	@Override
	public Constraint and(Constraint with) {
		return join(Mode.AND, (ValueConstraint) with);
	}

	@Override
	public Constraint or(Constraint with) {
		return join(Mode.OR, (ValueConstraint) with);
	}

	/**
	 * Replaces both constraints among the query's conditions with their group.
	 */
	private Constraint join(Mode joinMode, ValueConstraint with) {
		if (with == this) {
			return this;
		}
		List<ValueConstraint> top = root.topLevel();
		ValueConstraint group = new ValueConstraint(root, joinMode, this, with);
		int index = indexOf(top, this);
		removeSame(top, this);
		removeSame(top, with);
		if (index < 0 || index > top.size()) {
			top.add(group);
		} else {
			top.add(index, group);
		}
		return group;
	}

	private static int indexOf(List<ValueConstraint> list, ValueConstraint c) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == c) {
				return i;
			}
		}
		return -1;
	}

	private static void removeSame(List<ValueConstraint> list, ValueConstraint c) {
		int i = indexOf(list, c);
		if (i >= 0) {
			list.remove(i);
		}
	}

	@Override
	public Constraint equal() {
		mode = Mode.EQUAL;
		return this;
	}

	@Override
	public Constraint like() {
		mode = Mode.LIKE;
		return this;
	}

	@Override
	public Constraint contains() {
		mode = Mode.CONTAINS;
		return this;
	}

	@Override
	public Constraint startsWith(boolean caseSensitive) {
		this.mode = Mode.STARTS_WITH;
		this.caseSensitive = caseSensitive;
		return this;
	}

	/**
	 * Whether the stored object meets this condition.
	 */
	boolean holds(Object obj) {
		switch (mode) {
		case AND:
			return left.holds(obj) && right.holds(obj);
		case OR:
			return left.holds(obj) || right.holds(obj);
		default:
			break;
		}
		if (node.isRoot()) {
			if (value instanceof Class) {
				return ((Class<?>) value).isInstance(obj);
			}
			// A value other than a Class on the root matches only objects equal to it, whereas
			// db4o takes such an object as an example and matches stored objects on its fields
			// that hold values other than the defaults.
			return value == null ? obj == null : value.equals(obj);
		}
		Object actual = node.valueOf(obj);
		switch (mode) {
		case LIKE:
			return actual != null && value != null
					&& String.valueOf(actual).toLowerCase().contains(String.valueOf(value).toLowerCase());
		case CONTAINS:
			// This tests the text from String.valueOf, so a list field [10] contains 1; db4o
			// instead tests a collection or array field for an element equal to the value.
			return actual != null && value != null && String.valueOf(actual).contains(String.valueOf(value));
		case STARTS_WITH:
			if (actual == null || value == null) {
				return false;
			}
			String a = String.valueOf(actual);
			String v = String.valueOf(value);
			return caseSensitive ? a.startsWith(v) : a.toLowerCase().startsWith(v.toLowerCase());
		default:
			return valueEquals(actual, value);
		}
	}

	private static boolean valueEquals(Object actual, Object expected) {
		if (actual == null || expected == null) {
			return actual == expected;
		}
		if (actual instanceof Number && expected instanceof Number) {
			return ((Number) actual).doubleValue() == ((Number) expected).doubleValue();
		}
		return actual.equals(expected);
	}
}
