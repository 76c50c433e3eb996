/*
 * Part of the stand-in for db4o (no registry here serves it): all conditions of a SodaQuery.
 */
package com.db4o.internal;

import com.db4o.query.Constraint;
import com.db4o.query.Constraints;

public class AllConstraints implements Constraints {

	private final SodaQuery root;

	AllConstraints(SodaQuery root) {
		this.root = root;
	}

	/**
	 * The query's conditions all hold already; the given one is kept among them.
	 */
	@Override
	public Constraint and(Constraint with) {
		for (ValueConstraint c : root.topLevel()) {
			if (c == with) {
				return this;
			}
		}
		root.topLevel().add((ValueConstraint) with);
		return this;
	}

	/**
	 * Either all current conditions or the given one.
	 */
	@Override
	public Constraint or(Constraint with) {
		ValueConstraint group = null;
		for (ValueConstraint c : new java.util.ArrayList<ValueConstraint>(root.topLevel())) {
			if (c == with) {
				continue;
			}
			group = group == null ? c : (ValueConstraint) group.and(c);
		}
		return group == null ? with : group.or(with);
	}

	/**
	 * These four return this and change no condition in this stub; in db4o they apply to every
	 * constraint in the set. startsWith also ignores caseSensitive.
	 */
	@Override
	public Constraint equal() {
		return this;
	}

	@Override
	public Constraint like() {
		return this;
	}

	@Override
	public Constraint contains() {
		return this;
	}

	@Override
	public Constraint startsWith(boolean caseSensitive) {
		return this;
	}
}
