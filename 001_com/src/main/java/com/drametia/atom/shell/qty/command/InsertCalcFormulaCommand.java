/*
 * Inserts a row whose text comes from a Formula, then attaches that Formula and an expression type
 * to the row that InsertExprCommand created.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.util.CostItemUtil;

/**
 * 插入计算式命令
 */
public class InsertCalcFormulaCommand extends InsertExprCommand {
	
	public InsertCalcFormulaCommand(CostItem item, MultyFormula formula,
			int insertIndex, String exprType,Formula calcFormula) {
		// CostItemUtil.isExprRemark selects the text with or without remarks. calcFormula is
		// dereferenced here, so it must not be null.
		super(item, formula, insertIndex, 
				CostItemUtil.isExprRemark() ? calcFormula.getCalcExprWithRemark() : calcFormula.getCalcExpr());
		qtyExpression.setCalcFormula(calcFormula);
		qtyExpression.setExprType(exprType);
	}
}
