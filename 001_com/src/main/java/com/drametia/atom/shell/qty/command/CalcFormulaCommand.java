/*
 * Builds on the QtyCalcCommand change of a row's calculation text, so the same step also swaps the
 * row's expression type and its Formula object. The old type and formula are read in the
 * constructor, so the command must be built before the row is edited.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;

/**
 * 计算表达式运算符计算公式修改
 */
public class CalcFormulaCommand extends QtyCalcCommand {
	private String oldExprType;//old表达式类型
	private String newExprType;//new表达式类型
	private Formula oldFormula;
	private Formula newFormula;
	public CalcFormulaCommand(CostItem item, MultyFormula formula, QtyExpression qtyExpression,
			String newqtyExpressionCalc,String newExprType,Formula newFormula) {
		super(item, formula, qtyExpression, newqtyExpressionCalc);
		// When qtyExpression is null, oldExprType and oldFormula stay null.
		if (qtyExpression != null) {
			oldExprType = qtyExpression.getExprType();
			oldFormula = qtyExpression.getCalcFormula();
		} 
		this.newExprType = newExprType;
		this.newFormula = newFormula;
	}
	
	@Override
	protected void excuteProValue() {
		super.excuteProValue();
		// Runs after the inherited value change, and undo mirrors that order.
		getQtyExpression().setExprType(newExprType);
		getQtyExpression().setCalcFormula(newFormula);
	}

	@Override
	protected void undoProValue() {
		super.undoProValue();
		getQtyExpression().setExprType(oldExprType);
		getQtyExpression().setCalcFormula(oldFormula);
	}
	
}
