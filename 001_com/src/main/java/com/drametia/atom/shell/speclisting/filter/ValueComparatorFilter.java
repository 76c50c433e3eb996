/*
 * An abstract JFace viewer filter that keeps one field key, one base value and one comparison
 * operator, all set together by setFilter. filter routes each element by the field key to one of
 * seven abstract per-field checks that subclasses implement, and compareTo gives them a shared
 * test of a number against the base value. A key that matches none of the seven cases, or a null
 * operator, lets every element through.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.support.tools.NumberUtil;

import org.eclipse.jface.viewers.ViewerFilter;

public abstract class ValueComparatorFilter extends ViewerFilter {

	public String fieldName;

	private double baseValue;

	private CompareOperate operate;

	/**
	 * All three settings are replaced together. Until this is called, fieldName is null, so filter
	 * keeps every element.
	 */
	public void setFilter(String fieldName, double baseValue,
			CompareOperate operate) {
		this.fieldName = fieldName;
		this.baseValue = baseValue;
		this.operate = operate;
	}

	/**
	 * A null operator means no condition is set, so every value passes. EQUAL and UNEQUAL test the
	 * difference with NumberUtil.doubleIsZero instead of ==, so values within that helper's
	 * tolerance count as equal. For example, with base 10 a current value of 10 fails GREAT_THAN
	 * but passes GREAT_OR_EQUAL.
	 */
	protected boolean compareTo(double curValue) {
		if (operate == null) {
			return true;
		}
		switch (operate) {
		case GREAT_THAN:
			return curValue > baseValue;
		case LESS_THAN:
			return curValue < baseValue;
		case EQUAL:
			return NumberUtil.doubleIsZero(curValue - baseValue);
		case GREAT_OR_EQUAL:
			return curValue >= baseValue;
		case LESS_OR_EQUAL:
			return curValue <= baseValue;
		case UNEQUAL:
			return !NumberUtil.doubleIsZero(curValue - baseValue);
		default:
			break;
		}
		return true;
	}

	/**
	 * equals is called on the literal key, so a null fieldName is safe. Any key not listed here
	 * returns true and keeps the element.
	 */
	public boolean filter(Object obj) {
		if ("filter.qty".equals(fieldName)) {
			return filterByQty(obj);
		} else if ("filter.price".equals(fieldName)) {
			return filterByPrice(obj);
		} else if ("filter.auditQty".equals(fieldName)) {
			return filterByAuditQty(obj);
		} else if ("filter.auditPrice".equals(fieldName)) {
			return filterByAuditPrice(obj);
		} else if ("filter.totalDiff".equals(fieldName)) {
			return filterByTotalDiff(obj);
		} else if ("filter.qtyDiff".equals(fieldName)) {
			return filterByQtyDiff(obj);
		} else if ("filter.priceDiff".equals(fieldName)) {
			return filterByPriceDiff(obj);
		}
		return true;
	}

	protected abstract boolean filterByQty(Object obj);

	protected abstract boolean filterByPrice(Object obj);

	protected abstract boolean filterByPriceDiff(Object obj);

	protected abstract boolean filterByQtyDiff(Object obj);

	protected abstract boolean filterByTotalDiff(Object obj);

	protected abstract boolean filterByAuditPrice(Object obj);

	protected abstract boolean filterByAuditQty(Object obj);

	public enum CompareOperate {

		GREAT_THAN, LESS_THAN, EQUAL, GREAT_OR_EQUAL, LESS_OR_EQUAL, UNEQUAL
	}

}
