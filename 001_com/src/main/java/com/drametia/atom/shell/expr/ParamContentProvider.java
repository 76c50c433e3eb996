/*
 * Gives the parameter grid its rows, which are the FormulaParam list of a Formula input.
 */
package com.drametia.atom.shell.expr;

import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.expr.FormulaParam;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

import java.util.List;

/**
 * 公式参数的表格内容提供器。输入为计算公式cost.business.expr.Formula，
 * 元素为计算公式中用到的参数cost.business.expr.FormulaParam。
 */
public class ParamContentProvider extends CommonContentProvider {
	
	/**
	 * Returns an empty array for any input that is not a Formula (including null) and for a
	 * formula with a null or empty parameter list.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		List<FormulaParam> formulaParams = null;
		if (inputElement instanceof Formula) {
			Formula formula = (Formula)inputElement;
			formulaParams = formula.getFormulaParamters();
			if(formulaParams == null || formulaParams.isEmpty()) {
				return new Object[0];
			}
			return formulaParams.toArray();
		} else {
			return new Object[0];
		}
	}
}
