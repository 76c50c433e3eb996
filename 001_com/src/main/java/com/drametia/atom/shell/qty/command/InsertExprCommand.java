/*
 * Undoably inserts a new row with sum "1" and the given text at insertIndex. When the base class
 * provides a quotaQtyCommand, the constructor hands the row to it, and execute and undo delegate
 * to it instead of editing the formula. The quota quantity sync runs on either path.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;

/**
 * 插入公式行
 */
public class InsertExprCommand extends QtyCommonCommand {
	
	protected QtyExpression qtyExpression;
	private int insertIndex;
	
	public InsertExprCommand(CostItem item,MultyFormula formula,int insertIndex,String expr){
		super(item, formula);
		this.insertIndex = insertIndex;
		createQtyExpression(expr);
		setQuotaQtyExpr();
	}
	/**
	 * Called from the constructor before setQuotaQtyExpr, so an override must assign
	 * qtyExpression.
	 */
	protected void createQtyExpression(String expr) {
		qtyExpression  = new QtyExpression();
		qtyExpression.setSum("1"); //$NON-NLS-1$
		qtyExpression.getExpression().setExpr(expr);
	}

	private void setQuotaQtyExpr() {
		if (quotaQtyCommand != null) {
			quotaQtyCommand.setExpression(qtyExpression);
		}
	}

	@Override
	public Result execute() {
		// The quota step runs before the insert here, and undo keeps the same order.
		processQuotaCmdExe(item);
		if (quotaQtyCommand == null) {
			formula.insert(insertIndex,qtyExpression);
			calcNotify();
		} else {
			quotaQtyCommand.execute();
		}
		executeQuotaQty();
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "插入公式行"; //$NON-NLS-1$
	}

	/**
	 * 撤销
	 */
	public Result undo() {
		processQuotaCmdUndo(item);
		if(quotaQtyCommand == null) {
			// Removes by index, which assumes the rows above insertIndex have not changed since
			// execute.
			formula.remove(insertIndex);
			calcNotify();
		} else {
			quotaQtyCommand.undo();
		}
		undoQuotaQty();
		return Result.ok();
	}
}
