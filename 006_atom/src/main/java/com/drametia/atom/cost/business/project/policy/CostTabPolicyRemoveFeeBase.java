/*
 * Drops named operands from the base expression of one fee line, and can put them back.
 * `removeExpr` is a comma-separated operand list, for example "B,C". Applying saves the current
 * expression in `backSrc`, then deletes each listed operand that appears as a whole token. Undo
 * restores `backSrc` when it is set. Otherwise it appends each missing operand with "+": base "A"
 * with removeExpr "B,C" gives "A+B+C".
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.StringTokenizer;

/**
 * @ClassName: CostTabPolicyRemoveFeeBase
 * @Description: 删除费用定义基数的规则
 */
public class CostTabPolicyRemoveFeeBase extends CostTabPolicy {
	private String removeExpr;
	
	/**
	 * Holds one saved expression per policy object. Each apply overwrites it, and a restore uses
	 * it once and then clears it.
	 */
	private String backSrc;
	
	@Override
	public void applyToCostTab(CostTab costTab, boolean undo) {
		CalcCostItem cItem = getCostTabItemByCode(costTab, getFeeCode());
		// A missing line or a null base expression makes both apply and undo do nothing.
		if (cItem == null || cItem.getBaseExpression() == null) { return;}
		if (undo) {
			restoreFeeBase(cItem);
			return;
		}
		applyToCostTab(cItem);
	}

	private void restoreFeeBase(CalcCostItem cItem) {
		if (!StringUtil.isStringEmptyOrNull(backSrc)) {
			cItem.setBaseExpression(backSrc);
			backSrc = null;
			return;
		}
		String[] removeItems = getRemoveItems();
		if (CollectionUtil.isEmpty(removeItems)) { return;}
		for (String removeItem : removeItems) {
			if (!exprAlreadyExist(cItem, removeItem)) {
				String baseExpression = cItem.getBaseExpression();
				if (StringUtil.isStringEmptyOrNull(baseExpression)) {
					cItem.setBaseExpression(removeItem);
				} else {
					cItem.setBaseExpression(baseExpression + "+" + removeItem);
				}
			}
		}
	}

	/**
	 * @Title: applyToCostTab
	 * @Description: 应用到费用表
	 */
	private void applyToCostTab(CalcCostItem cItem) {
		String[] removeItems = getRemoveItems();
		if (CollectionUtil.isEmpty(removeItems)) { return;}
		backSrc = cItem.getBaseExpression();
		for (String removeItem : removeItems) {
			if (exprAlreadyExist(cItem, removeItem)) {
				removeExpr(cItem, removeItem);
			}
		}
	}
	
	/**
	 * 删除表达式中对应的单个项目
	 */
	private void removeExpr(CalcCostItem cItem, String removeItem) {
		// The same operator set is used by the tokenizer in `exprAlreadyExist`, so both methods
		// split operands the same way.
		final String EXPR_OPRATOR = "+-*/×÷^(),";
		/**
		 * 表达式可能出现的情况：
		 * （1）"+aaa"
		 * （2）"aaa+"
		 * （3）"+aaa+"
		 * （4）"-aaa"
		 * （5）"aaa-"
		 * （6）"-aaa-"
		 * （7）"+-aaa"（这两种情况先不考虑）
		 * （8）"-+aaa"
		 */
		String expr = cItem.getBaseExpression();
		// Only the first whole-operand occurrence goes, together with one next-door operator. "A+B+C" without B
		// gives "A+C", "B+C" gives "C", and "A+B" gives "A".
		int index = expr.indexOf(removeItem);
		// Occurrences inside a longer operand are skipped. For "AB+B" with "B", the hit at 1
		// follows 'A' and is rejected. The next search finds 3, after '+' and at the end, which is
		// accepted.
		while (index >= 0 && !isWholeOperand(expr, index, removeItem.length(), EXPR_OPRATOR)) {
			index = expr.indexOf(removeItem, index + 1);
		}
		if (index < 0) { return;}
		if (index == 0) {
			// 整个表达式就是该项时清空
			if (expr.length() == removeItem.length()) {
				cItem.setBaseExpression("");
			} else if (EXPR_OPRATOR.indexOf(expr.charAt(index + removeItem.length())) >= 0) {
				// （1）
				// 同时去掉后面的一个符号
				expr = expr.substring(index + removeItem.length() + 1);
				cItem.setBaseExpression(expr);
			}
		} else if (index + removeItem.length() == expr.length() &&
				   EXPR_OPRATOR.indexOf(expr.charAt(index - 1)) >= 0) {
			// （2）
			// 前面减去一个符号
			expr = expr.substring(0, index - 1);
			cItem.setBaseExpression(expr);
		} else if (index + removeItem.length() < expr.length() &&
				   EXPR_OPRATOR.indexOf(expr.charAt(index + removeItem.length())) >= 0 &&
				   EXPR_OPRATOR.indexOf(expr.charAt(index - 1)) >= 0) {
			// （3）（4）（5）（6）（8）
			// 取出前半部，和后半部
			expr = expr.substring(0, index -1) + expr.substring(index + removeItem.length());
			cItem.setBaseExpression(expr);
		}
	}

	private boolean isWholeOperand(String expr, int index, int len, String ops) {
		// An operand is whole when each side is either the string edge or one of the operator
		// characters.
		boolean startOk = index == 0 || ops.indexOf(expr.charAt(index - 1)) >= 0;
		boolean endOk = index + len == expr.length() || ops.indexOf(expr.charAt(index + len)) >= 0;
		return startOk && endOk;
	}

	private boolean exprAlreadyExist(CalcCostItem cItem, String removeItem) {
		String expr = cItem.getBaseExpression();
		if (StringUtil.isStringEmptyOrNull(expr)) { return false;}
		// Tokens come from the upper-cased expression and must equal `removeItem` exactly. For
		// example, "a+b" yields A, +, B, so "B" is found and "b" is not.
		expr = expr.toUpperCase();
		StringTokenizer tokenizer = new StringTokenizer(expr,"+-*/×÷^(),",true);
		while(tokenizer.hasMoreElements()) {
			String nextToken = tokenizer.nextToken();
			if (removeItem.equals(nextToken)) { return true;}
		}
		return false;
	}

	/**
	 * @Title: getRemoveItems
	 * @Description: 需要删除的字符串
	 */
	private String[] getRemoveItems() {
		if (StringUtil.isStringEmptyOrNull(removeExpr)) { return null;}
		// The split does no trimming, so "B, C" yields "B" and " C".
		return removeExpr.split(",");
	}

	public String getRemoveExpr() {
		return removeExpr;
	}

	public void setRemoveExpr(String removeExpr) {
		this.removeExpr = removeExpr;
	}
	
	@Override
	public boolean samePolicyAdjust(CostTabPolicy tabPolicy) {
		// Two base removals count as the same adjustment when the base policy matches and
		// `removeExpr` is equal by `sameStr`.
		if (!(tabPolicy instanceof CostTabPolicyRemoveFeeBase)) { return false;}
		boolean result = super.samePolicyAdjust(tabPolicy);
		CostTabPolicyRemoveFeeBase feeBase = (CostTabPolicyRemoveFeeBase) tabPolicy;
		result = result &&
				 StringUtil.sameStr(this.removeExpr, feeBase.getRemoveExpr());
		return result;
	}

}
