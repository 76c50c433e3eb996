/*
 * Adds one operand, such as "+X", to the base expression of the row with the policy's fee code,
 * and removes that operand again on undo. Apply uses getAddExpr to pick the operand and
 * doToCostTab to splice it in. Undo takes the same operand, splits it with getRemoveItems and
 * strips it with testRemoveExpr. The exclude list serves two purposes: exprAlreadyExist uses it to
 * block an append, and getCostTabItemByCode uses it to swap in a present row's code as the
 * operand. The appended map is shared state between apply and the following undo.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Appends addExpr to the base expression of the item with the fee code, and removes it again on
 * undo unless the expression already held it when applied.
 */
public class CostTabPolicyAddFeeBase extends CostTabPolicy {
	/**
	 * Separators used to split an expression into operands. This set lacks the '^' and ',' that
	 * the other operator literals in this class include.
	 */
	private static final String DELIM = "+-*/()×÷";
	/**
	 * Its first character is treated as the joining operator. getAddExpr keeps that character and
	 * may replace the rest.
	 */
	private String addExpr;
	private String insertBefore;
	/**
	 * Comma-separated fee codes.
	 */
	private String exclude;
	/**
	 * For each item applied to since its last undo, whether the apply changed its base expression
	 * (false when the operand was there before); undo leaves the false ones as they are. Not saved
	 * with the project, so an item it does not hold has the operand removed on undo.
	 */
	private transient Map<CalcCostItem, Boolean> appended;

	/**
	 * Returns true when the upper-cased expression already contains addExpr, or when any of its
	 * operands equals an exclude entry. With expr "a+b" and exclude "B", the tokens are A and B,
	 * so the result is true.
	 */
	private boolean exprAlreadyExist(String expr) {

		if ("".equals(expr)) {
			return false;
		}

		expr = expr.toUpperCase();
		if (expr.indexOf(addExpr) >= 0) {
			return true;
		}
		if (exclude == null || "".equals(exclude)) {
			return false;
		} else {
			String[] ex = exclude.split(",");
			StringTokenizer st = new StringTokenizer(expr, DELIM);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				for (int i = 0; i < ex.length; i++) {
					if (token.equals(ex[i])) {
						return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	public void applyToCostTab(CostTab costTab,boolean undo) {
		CalcCostItem cItem = getCostTabItemByCode(costTab,this.getFeeCode());
		// A row whose expression is null is skipped on both apply and undo.
		if (cItem == null || cItem.getBaseExpression() == null) {
			return;
		}
		if (undo) {
			// remove() yields null for an untracked row, and the removal then proceeds. It yields
			// FALSE when the apply changed nothing, and that skips the removal and drops the
			// entry.
			if (appended != null && Boolean.FALSE.equals(appended.remove(cItem))) {
				return;
			}
			String removeExpr = getAddExpr(costTab);
			undoToCostTab(cItem, removeExpr);
			return;
		}
		String appendExpr = getAddExpr(costTab);
		// The expression is captured before the splice so the map can record whether it changed.
		String expr = cItem.getBaseExpression();
		doToCostTab(cItem, appendExpr);
		if (appended == null) {
			appended = new IdentityHashMap<CalcCostItem, Boolean>();
		}
		// Only the first apply since the last undo is recorded, so a repeat apply that finds the
		// operand present cannot turn true into false.
		if (!appended.containsKey(cItem)) {
			appended.put(cItem, !expr.equals(cItem.getBaseExpression()));
		}
	}

	private void doToCostTab(CalcCostItem cItem, String appendExpr) {
		String expr = cItem.getBaseExpression();
		if (StringUtil.isStringEmptyOrNull(expr)) {
			// In an empty expression, the leading operator is dropped, so "+X" becomes "X". A
			// single operator character is stored as it is.
			if ("+-*/×÷^(),".indexOf(appendExpr.charAt(0)) >= 0) {
				if (appendExpr.length() > 1) {
					cItem.setBaseExpression(appendExpr.substring(1));
					return;
				}
			}
			cItem.setBaseExpression(appendExpr);
			return;
		}
		if (exprAlreadyExist(expr)) {
			return;
		}
		int insertIndex = -1;
		if (insertBefore != null && !"".equals(insertBefore)) {
			// insertBefore is a plain, case-sensitive substring search. Expr "A+B*C" with
			// insertBefore "*C" and operand "+D" gives "A+B+D*C".
			insertIndex = expr.indexOf(insertBefore);
		}
		if (insertIndex == -1) {
			expr += appendExpr;
		} else {
			expr = expr.substring(0, insertIndex) + appendExpr
					+ expr.substring(insertIndex);
		}
		cItem.setBaseExpression(expr);
	}

	private void undoToCostTab(CalcCostItem cItem, String removExpr) {
		String expr = cItem.getBaseExpression();
		// A null result means some operand was not removable, and the expression is then left
		// unchanged.
		String result = testRemoveExpr(expr, removExpr);
		if (result == null) {
			return;
		}
		cItem.setBaseExpression(result);

	}

	/**
	 * Only the first occurrence of each item is checked. "+D" in "A+B+D" ends the expression,
	 * giving "A+B". In "A+D*C" it is followed by '*', giving "A*C".
	 */
	private String testRemoveExpr(String expr, String removExpr) {
		Set<String> removeItems = getRemoveItems(removExpr);
		Iterator<String> iterator = removeItems.iterator();
		while (iterator.hasNext()) {
			String removeItem = iterator.next();
			int index = expr.indexOf(removeItem);
			if (index >= 0) {
				if (index + removeItem.length() == expr.length()) {
					expr = expr.substring(0, index);
					iterator.remove();
				} else if (index + removeItem.length() < expr.length()
						&& DELIM
								.indexOf(expr.charAt(index + removeItem.length())) >= 0) {
					expr = expr.substring(0, index)
							+ expr.substring(index + removeItem.length());
					iterator.remove();
				} else {
					// A match followed by a non-separator, such as "+D" in "A+DE", is not removed.
					continue;
				}
			} else {
				// 移除即插入表达式的最开始
				if ("+-*/×÷^(),".indexOf(removeItem.charAt(0)) < 0) {
					continue;
				}
				if (removeItem.length() <= 1) {
					continue;
				}

				// This handles the case where the operand was stored without its operator because
				// the expression was empty: "+D" against an expression of "D" yields "".
				if (StringUtil.sameStrIgnoreCase(removeItem.substring(1), expr)) {
					expr = "";
					iterator.remove();
				}
			}
		}
		// Removal is all or nothing. Any item left over returns null.
		if (removeItems.isEmpty()) {
			return expr;
		} else {
			return null;
		}
	}

	/**
	 * The tokenizer returns the operators as tokens. Each operand is prefixed with the operator
	 * just before it, so "+D*E" yields {"+D", "*E"}. After consecutive operators, the last one is
	 * the one used.
	 */
	private Set<String> getRemoveItems(String removExpr) {
		StringTokenizer tokenizer = new StringTokenizer(removExpr,
				"+-*/×÷^(),", true);
		String lastTag = "";
		Set<String> removeItems = new HashSet<String>();
		while (tokenizer.hasMoreTokens()) {
			String str = tokenizer.nextToken().trim();
			if (("+-*/×÷^(),").contains(str)) {
				lastTag = str;
			} else {
				removeItems.add(lastTag + str);
				lastTag = "";
			}
		}
		return removeItems;
	}

	/**
	 * Uses the first row whose code is in exclude, keeping addExpr's operator. addExpr "+X",
	 * exclude "Y,Z" and a row coded "z" give "+Z".
	 */
	private String getAddExpr(CostTab costTab) {
		CalcCostItem costTabItem = getCostTabItemByCode(costTab);
		if (costTabItem == null) {
			return addExpr;
		}
		return addExpr.substring(0, 1) + costTabItem.getCode().toUpperCase();
	}

	/**
	 * Returns the first CalcCostItem, in child order, whose upper-cased code is in the upper-cased
	 * exclude list.
	 */
	protected CalcCostItem getCostTabItemByCode(CostTab costTab) {
		if (StringUtil.isStringEmptyOrNull(exclude)) {
			return null;
		}
		String[] ex = exclude.toUpperCase().split(",");
		if (CollectionUtil.isEmpty(ex)) {
			return null;
		}
		// A table that is null or has no children yields null.
		if (costTab == null || costTab.subSize() == 0) {
			return null;
		}
		List<String> asList = CollectionUtil.asList(ex);
		for (BaseItem item : costTab.getChildren()) {
			if (item instanceof CalcCostItem) {
				CalcCostItem cItem = (CalcCostItem) item;
				if (asList.contains(cItem.getCode().toUpperCase())) {
					return cItem;
				}
			} else {
				continue;
			}
		}
		return null;
	}

	public String getInsertBefore() {
		return insertBefore;
	}

	public void setInsertBefore(String inserBefore) {
		this.insertBefore = inserBefore;
	}

	public String getAddExpr() {
		return addExpr;
	}

	public void setAddExpr(String addExpr) {
		this.addExpr = addExpr;
	}

	public String getExclude() {
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	@Override
	public boolean samePolicyAdjust(CostTabPolicy tabPolicy) {
		if (!(tabPolicy instanceof CostTabPolicyAddFeeBase)) {
			return false;
		}
		boolean result = super.samePolicyAdjust(tabPolicy);
		CostTabPolicyAddFeeBase addFeeBase = (CostTabPolicyAddFeeBase) tabPolicy;

		// The fee code is compared by the superclass call above.
		result = result
				&& (StringUtil.sameStr(addExpr, addFeeBase.getAddExpr())
						&& StringUtil.sameStr(insertBefore,
								addFeeBase.getInsertBefore()) && StringUtil
							.sameStr(exclude, addFeeBase.getExclude()));
		return result;
	}

}
