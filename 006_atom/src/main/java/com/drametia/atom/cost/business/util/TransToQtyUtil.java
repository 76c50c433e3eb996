/*
 * Builds quantity expression strings for Listing and Quota cost items by appending the item's
 * ratios as operators to a given expression. transToRealQtyExpr divides by the quantity ratio, and
 * transToTotalQtyExpr multiplies by the quantity ratio and divides by the sum ratio. Both strip
 * spaces and call needContainExpr to decide whether the expression needs parentheses first, so the
 * appended operator applies to the whole expression and not only its last term. Items of any other
 * type get null.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * <b>类描述 </b>:
 * <p>
 * <b>功能描述：</b>工程量表达式转化工具类
 *
 */
public class TransToQtyUtil {
	

	public static String transToRealQtyExpr(CostItem costItem, String realQtyExpr) {
		
		// Only these two types carry a quantity ratio, so anything else, null included, yields
		// null.
		if (costItem instanceof Listing || costItem instanceof Quota) {
			// 如果 工程量表达式描述 为空 则返回NULL
			if (StringUtil.isStringEmptyOrNull(realQtyExpr)) {
				return null;
			}
			double qtyRatio = 1.0d;
			if (costItem instanceof Listing) {
				qtyRatio = ((Listing) costItem).getQtyRatio();
			} else if (costItem instanceof Quota) {
				qtyRatio = ((Quota) costItem).getQtyRatio();
			}
			StringBuffer sbf = new StringBuffer();
			// A ratio equal to 1 appends nothing, which leaves completeExpr empty and returns the
			// input as given, spaces included.
			if (!NumberUtil.sameDouble(1, qtyRatio)) {
				sbf.append("/");
				sbf.append(StringUtil.formatDecimalByDef(qtyRatio));
			}
			String completeExpr = sbf.toString();
			if (StringUtil.isStringEmptyOrNull(completeExpr)) {
				return realQtyExpr;
			}
			// A plain number needs no parentheses: with qtyRatio 2 the input 5 becomes 5, then /
			// and the formatted ratio.
			if (NumberUtil.isDouble(realQtyExpr)) {
				sbf = new StringBuffer();
				sbf.append(realQtyExpr);
				sbf.append(completeExpr);
			} else {
				sbf = new StringBuffer();
				realQtyExpr = realQtyExpr.replaceAll(" ", "");
				// Sums need wrapping: with ratio 2, a+b must become (a+b)/2, because a+b/2 would
				// divide only b.
				if (needContainExpr(realQtyExpr)) {
					sbf.append("(");
					sbf.append(realQtyExpr);
					sbf.append(")");
				} else {
					sbf.append(realQtyExpr);
				}
				sbf.append(completeExpr);
			}
			return sbf.toString();
		} else {
			return null;
		}
	}

	/**
	 * Returns the expression unchanged for every item type, null included.
	 */
	public static String transToTotalQtyExprExcludeRadio(CostItem costItem, String realQtyExpr) {
		return realQtyExpr;
	}

	public static String transToTotalQtyExpr(CostItem costItem, String realQtyExpr) {
		if (costItem instanceof Listing || costItem instanceof Quota) {
			// 如果 工程量表达式描述 为空 则返回NULL
			if (StringUtil.isStringEmptyOrNull(realQtyExpr)) {
				return null;
			}
			double qtyRatio = 1.0d;
			double sumRatio = 1.0d;
			if (costItem instanceof Listing) {
				qtyRatio = ((Listing) costItem).getQtyRatio();
				sumRatio = ((Listing) costItem).getSumRatio();
			} else if (costItem instanceof Quota) {
				qtyRatio = ((Quota) costItem).getQtyRatio();
				sumRatio = ((Quota) costItem).getQtySumRatio();
			}
			StringBuffer sbf = new StringBuffer();
			if (!NumberUtil.sameDouble(1, qtyRatio)) {
				sbf.append("*");
				sbf.append(StringUtil.formatDecimalByDef(qtyRatio));
			}
			// A zero sum ratio is skipped as well as 1, so no division by zero is written; with
			// qtyRatio 2 and sumRatio 4, a+b becomes (a+b)*2/4, with the ratios formatted.
			if (!NumberUtil.sameDouble(1, sumRatio) && !NumberUtil.doubleIsZero(sumRatio)) {
				sbf.append("/");
				sbf.append(StringUtil.formatDecimalByDef(sumRatio));
			}
			String completeExpr = sbf.toString();
			if (StringUtil.isStringEmptyOrNull(completeExpr)) {
				return realQtyExpr;
			}
			if (NumberUtil.isDouble(realQtyExpr)) {
				sbf = new StringBuffer();
				sbf.append(realQtyExpr);
				sbf.append(completeExpr);
			} else {
				sbf = new StringBuffer();
				realQtyExpr = realQtyExpr.replaceAll(" ", "");
				if (needContainExpr(realQtyExpr)) {
					sbf.append("(");
					sbf.append(realQtyExpr);
					sbf.append(")");
				} else {
					sbf.append(realQtyExpr);
				}
				sbf.append(completeExpr);
			}
			return sbf.toString();
		} else {
			return null;
		}
	}

	public static boolean needContainExpr(String exprStr) {
		// Builds a fresh analyzer and invoker on each call. Postfix output ending in +# or -#
		// means the last operator applied is addition or subtraction. An expression that fails to
		// parse returns false, so it gets its suffix without parentheses.
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		try {
			String rpn = ea.analyze(exprStr, fi);
			if (rpn.endsWith("+#") || rpn.endsWith("-#")) {
				return true;
			} else {
				return false;
			}
		} catch (ExpressionFormatException e) {
			return false;
		}
	}
	
	private static boolean canAdd(String rpn, String token) {
		if(rpn.endsWith(token)&&isNumber(rpn)){
			return true;
		}
		return false;
	}
	
	private static boolean isNumber(String rpn){
		rpn = rpn.substring(0, rpn.length()-3);
		int st = rpn.lastIndexOf("#");
		String numStr = rpn.substring(st+1, rpn.length());
		return NumberUtil.isDouble(numStr);
	}
	
}
