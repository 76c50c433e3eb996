/*
 * Accumulates value sets from many source items into one lazily created ValueSet under a name.
 * Subclasses record which items they have added, skip duplicates, and then call add.
 */
package com.drametia.atom.cost.business.project.audit;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.summary.ValueSet;

public class BaseAuditParam {
	protected String name;

	protected ValueSet sumValueSet;

	public BaseAuditParam(String name) {
		this.name = name;
	}

	public boolean hasFlag(String flag) {
		if (sumValueSet == null) {
			return false;
		}
		return sumValueSet.contains(flag);
	}

	/**
	 * Returns 0.0 before the first add, because until then no set exists.
	 */
	public Double getValue(String flag) {
		if (sumValueSet == null) {
			return 0.0;
		}
		return sumValueSet.getValue(flag);
	}

	/**
	 * Creates the sum even when the input is null, so after any add, hasFlag and getValue consult
	 * the set instead of their defaults.
	 */
	public void add(IValueSet valueSet) {
		if (sumValueSet == null) {
			sumValueSet = new ValueSet();
		}
		if (valueSet == null) {
			return;
		}
		valueSet.addTo(sumValueSet);
	}

	/**
	 * Needs a prior add, since sumValueSet stays null until then.
	 */
	public void clearValueSet() {
		sumValueSet.clear();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ValueSet getSumValueSet() {
		return sumValueSet;
	}

}
