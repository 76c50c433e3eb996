/*
 * Builds the display text of a listing's or quota's quantity formula, skipping caption rows. A
 * single collected expression is shown as its own text with its ratio, while several are shown as
 * their computed quantities joined by plus signs. In both cases a formula sum ratio other than 1
 * is appended as a multiplier. Parentheses are added only when the expression's last top-level
 * operator is + or -, which is found by converting it to reverse Polish form.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MultyFormulaUtil {
	// 获取清单或定额的工程量表达式
	public static String getQuotaOrListingFormulaDispExpr(CostItem costItem) {
		MultyFormula formula = null;
		if (costItem instanceof Listing) {			
			Listing listing = (Listing) costItem;
			formula = listing.getFormula();
		} else if (costItem instanceof Quota) {
			Quota quota = (Quota) costItem;
			formula = quota.getFormula();
		} else {
			// Any other kind of cost item has no formula here, so it yields an empty string.
			return "";
		}
		return buildSumFormula(formula);
	}

	private static String buildSumFormula(MultyFormula formula) {
		List<QtyExpression> allQtyExprs = getLastChildQtyExprList(formula);
		if (CollectionUtil.isEmpty(allQtyExprs))
			return "";
		double sumRatio = formula.getSumRatio();
		StringBuilder exprSB = new StringBuilder();	
		if(allQtyExprs.size()==1){
			appendExprSBBySingle(exprSB, allQtyExprs.get(0), sumRatio);
		}else{
			appendExprSBByMulty(exprSB, allQtyExprs, sumRatio);
		}
		return exprSB.toString();
	}

	private static void appendExprSBBySingle(StringBuilder exprSB,
			QtyExpression qtyExpression, double sumRatio) {
		if (qtyExpression.isCollect()) {			
			appendExprByQtyExpression(exprSB, qtyExpression);
		}else{
			// A single item that is excluded from collection still shows as 0, so the ratio
			// multiplier below has an operand.
			exprSB.append("0");
		}
		if (!NumberUtil.sameDouble(1, sumRatio)) {
			String expr=exprSB.toString();
			// Example: "a+b" with a ratio of 2 becomes "(a+b)*" followed by the formatted 2,
			// whereas "a*b" gets no brackets.
			if(isNeedAddBrackets(expr)){
				exprSB.insert(exprSB.length(), ")");
				exprSB.insert(0, "(");
			}
			exprSB.append("*");
			exprSB.append(StringUtil.formatDoubleValue(sumRatio));						
		}		
	}

	public static void appendExprByQtyExpression(StringBuilder exprSB,
			QtyExpression qtyExpression) {		
		Double ratio = qtyExpression.getSumValue();
		// The ratio test uses getSumValue, while the text appended after "*" comes from getSum.
		if (isNeedAddBrackets(qtyExpression.getQtyExpr()) && 
				!NumberUtil.sameDouble(1, ratio)) {
			exprSB.append("(");
			exprSB.append(qtyExpression.getQtyExpr());
			exprSB.append(")");
		} else {
			exprSB.append(qtyExpression.getQtyExpr());
		}
		if (!NumberUtil.sameDouble(1, ratio)) {
			exprSB.append("*");
			exprSB.append(qtyExpression.getSum());
		}		
	}

	private static void appendExprSBByMulty(StringBuilder exprSB,
			List<QtyExpression> allQtyExpr, double sumRatio) {
		int exprCount = 0;
		for (QtyExpression qtyExpression : allQtyExpr) {
			if (!qtyExpression.isCollect())
				continue;
			// Uses each item's computed quantity rather than its expression text, so two items of
			// 2 and 3.5 read as their formatted values joined by "+".
			exprSB.append(StringUtil.formatDoubleValue(qtyExpression.getQty())
					+ "+");
			exprCount++;
		}
		if (exprCount >= 1)
			exprSB.deleteCharAt(exprSB.length() - 1);
		String expr = exprSB.toString();
		// With no collected items the builder stays empty, and the caller returns an empty string.
		if (StringUtil.isEmpty(expr))
			return;
		if (!NumberUtil.sameDouble(1, sumRatio)) {
			if (isNeedAddBrackets(expr)) {				
				exprSB.insert(0, "(");
				exprSB.append(")");
			}			
			exprSB.append("*");
			exprSB.append(StringUtil.formatDoubleValue(sumRatio));
		}
	}

	private static List<QtyExpression> getLastChildQtyExprList(
			MultyFormula formula) {
		List<QtyExpression> allChildrenQtyExpressions=new ArrayList<QtyExpression>();
		List<QtyExpression> qtyExpressionList=formula.getQtyExpressionList();
		for(QtyExpression qtyExpression:qtyExpressionList){
			if(qtyExpression instanceof CaptionQtyExpression){
				continue;
			}else{
				allChildrenQtyExpressions.add(qtyExpression);
			}
		}
		return allChildrenQtyExpressions;
	}

	private static boolean isNeedAddBrackets(String srcFormula) { //增加括号的依据：如果表达式尾部有一级运算符+、-则加上括弧
		if (StringUtil.isStringEmptyOrNull(srcFormula))
			return false;
		// 将标准表达式进行逆波兰运算，并且取得逆波兰表达式最末尾的运算符，依此判断是否应该加括号
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		try {
			String niPoLan = ea.analyze(srcFormula, fi);
			//去掉最末一个结束标记
			if(StringUtil.isStringEmptyOrNull(niPoLan)||niPoLan.length()<2)
				return false;
			// The analyzer output ends with a terminating mark, so the character before it is the
			// last operator applied; null, empty or one-character output means no brackets.
			return isOneLevelOperation(niPoLan.charAt(niPoLan.length()-2));
		} catch (ExpressionFormatException e) {
			// A formula that the analyzer cannot parse is left without brackets.
			System.out.println("出错");
			return false;
		}
	}

	private static boolean isOneLevelOperation(char charAt) {
		boolean isNeed=false;
		switch(charAt){
		case '+':isNeed=true;break;
		case '-':isNeed=true;break;
		default:;
		}
		return isNeed;
	}
}
