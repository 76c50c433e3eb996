/*
 * Undoably inserts an empty row with sum "1" at insertIndex, either directly into the formula or
 * through the base quotaQtyCommand when one exists. The quota quantity sync runs after execute and
 * after undo.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;

/**
 * 插入工程量表达式
 */
public class InsertQtyItemCommand extends QtyCommonCommand {
	
	private QtyExpression qtyExpression;
	private int insertIndex;
	
	public InsertQtyItemCommand(CostItem item,MultyFormula formula, int insertIndex){
		super(item,formula);
		this.insertIndex = insertIndex;
		this.qtyExpression = new QtyExpression();
		qtyExpression.setSum("1");
		// The new row is handed to quotaQtyCommand here so both paths insert the same object.
		setQuotaQtyExpr();
	}

	private void setQuotaQtyExpr() {
		if (quotaQtyCommand != null) {
			quotaQtyCommand.setExpression(qtyExpression);
		}
	}

	@Override
	public Result execute() {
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
		return "插入表达式行"; //$NON-NLS-1$
	}

	/**
	 * 撤销
	 */
	public Result undo() {
		processQuotaCmdUndo(item);
		if(quotaQtyCommand == null) {
			// Undo removes by position, so rows inserted or deleted above insertIndex since
			// execute would shift the target.
			formula.remove(insertIndex);
			calcNotify();
		} else {
			quotaQtyCommand.undo();
		}
		undoQuotaQty();
		return Result.ok();
	}
}
