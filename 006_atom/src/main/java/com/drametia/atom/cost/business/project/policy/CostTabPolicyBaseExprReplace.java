/*
 * Swaps the base expression of the row with the policy's fee code between oldExpr and newExpr.
 * Apply goes from old to new and undo from new to old. When the whole expression equals the source
 * side, ignoring case, it is replaced outright. Otherwise each comma-separated part of oldExpr is
 * replaced wherever it appears as a whole operand inside the expression.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.StringUtil;

public class CostTabPolicyBaseExprReplace extends CostTabPolicy {
	private String oldExpr;
	private String newExpr;

	public String getOldExpr() {
		return oldExpr;
	}

	public void setOldExpr(String oldExpr) {
		this.oldExpr = oldExpr;
	}

	public String getNewExpr() {
		return newExpr;
	}

	public void setNewExpr(String newExpr) {
		this.newExpr = newExpr;
	}

	@Override
	public void applyToCostTab(CostTab costTab, boolean undo) {
		CalcCostItem cItem = getCostTabItemByCode(costTab, this.getFeeCode());
		if (cItem == null) {
			return;
		}
		if (undo) {
			if (!StringUtil.sameStrIgnoreCase(newExpr,
					cItem.getBaseExpression())) {
				// With oldExpr "A,B" and newExpr "C", the expression "C+D" becomes "A+D", and the
				// pass for "B" then finds no "C" left.
				String[] oldItems = getOldItems(oldExpr);
				if (oldItems != null) {
					for (String oldItem : oldItems) {
						applyToCostTab(cItem, newExpr, oldItem);
					}
				}
				return;
			}
			// The whole expression is set to oldExpr as written, commas included.
			cItem.setBaseExpression(oldExpr);
		} else {
			if (!StringUtil.sameStrIgnoreCase(oldExpr,
					cItem.getBaseExpression())) {
				String[] oldItems = getOldItems(oldExpr);
				if (oldItems != null) {
					for (String oldItem : oldItems) {
						// With oldExpr "A,B" and newExpr "C", the expression "A+B*2" becomes
						// "C+B*2" and then "C+C*2". Each pass re-reads the row's updated
						// expression.
						applyToCostTab(cItem, oldItem, newExpr);
					}
				}
				return;
			}
			cItem.setBaseExpression(newExpr);
		}
	}

	/**
	 * Replaces oldItem only where both of its sides touch an operator character or an end of the
	 * expression. In "AB+A" with oldItem "A", the leading A is followed by 'B' and is kept, while
	 * the final A is replaced.
	 */
	private void applyToCostTab(CalcCostItem cItem, String oldItem,
			String newItem) {
		int index;
		String expr = cItem.getBaseExpression();
		// Nothing is changed when the expression, the source or the replacement is empty.
		if (StringUtil.hasEmpty(new String[] { expr, oldItem, newItem })) {
			return;
		}
		// Adding the length difference to index makes the next search start just past the text
		// that was inserted.
		for (index = expr.indexOf(oldItem); index >= 0; index = expr.indexOf(
				oldItem, index + oldItem.length())) {
			if (index == 0) {
				// Handles the case where the whole expression is exactly oldItem.
				if (expr.length() == oldItem.length()) {
					cItem.setBaseExpression(newItem);
				} else {
					if ("+-*/×÷^(),".indexOf(expr.charAt(index
							+ oldItem.length())) >= 0) {
						expr = newItem + expr.substring(index + oldItem.length());
						cItem.setBaseExpression(expr);
						index += newItem.length() - oldItem.length();
					}
				}
			} else if (index + oldItem.length() == expr.length()) {
				if ("+-*/×÷^(),".indexOf(expr.charAt(index - 1)) >= 0) {
					expr = expr.substring(0, index) + newItem;
					cItem.setBaseExpression(expr);
					index += newItem.length() - oldItem.length();
				}
			} else if (index + oldItem.length() < expr.length()
					&& "+-*/×÷^(),".indexOf(expr.charAt(index
							+ oldItem.length())) >= 0
					&& "+-*/×÷^(),".indexOf(expr.charAt(index - 1)) >= 0) {
				expr = expr.substring(0, index) + newItem
						+ expr.substring(index + oldItem.length());
				cItem.setBaseExpression(expr);
				index += newItem.length() - oldItem.length();
			}
		}
	}

	/**
	 * Returns null for an empty list. Otherwise it splits on commas.
	 */
	private String[] getOldItems(String oldItems) {
		if (StringUtil.isStringEmptyOrNull(oldItems)) {
			return null;
		}
		return oldItems.split(",");
	}

	@Override
	public boolean samePolicyAdjust(CostTabPolicy tabPolicy) {
		// The fee code is compared by the superclass, and the old and new expressions are compared
		// here.
		if (!(tabPolicy instanceof CostTabPolicyBaseExprReplace)) {
			return false;
		}
		boolean result = super.samePolicyAdjust(tabPolicy);
		CostTabPolicyBaseExprReplace exprReplace = (CostTabPolicyBaseExprReplace) tabPolicy;

		result = result
				&& (StringUtil.sameStr(oldExpr, exprReplace.getOldExpr()) && StringUtil
						.sameStr(newExpr, exprReplace.getNewExpr()));
		return result;
	}

}
