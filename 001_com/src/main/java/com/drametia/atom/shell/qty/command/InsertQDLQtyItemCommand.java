/*
 * Undoably inserts a row whose quantity expression is QDL. The row goes directly into the formula,
 * or through the base quotaQtyCommand when one exists. Unlike InsertExprCommand and
 * InsertQtyItemCommand, execute and undo here do not call executeQuotaQty or undoQuotaQty.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;

/**
 * 插入QDL公式行
 */
public class InsertQDLQtyItemCommand extends QtyCommonCommand {
	
	private QtyExpression qtyExpression;
	private int insertIndex;
	
	public InsertQDLQtyItemCommand(CostItem item,MultyFormula formula, int insertIndex){
		super(item,formula);
		this.insertIndex = insertIndex;
		// The row gets a display name, the literal QDL as its quantity expression, and a sum of
		// "1".
		this.qtyExpression = new QtyExpression();
		qtyExpression.setName("引用清单工程量");
		qtyExpression.setQtyExpr("QDL");
		qtyExpression.setQtyExpr("QDL");
		qtyExpression.setSum("1");
		// Hands the prepared row to quotaQtyCommand so both paths insert the same object.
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
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "插入清单量";
	}

	/**
	 * 撤销
	 */
	public Result undo() {
		processQuotaCmdUndo(item);
		if(quotaQtyCommand == null) {
			// Position-based removal needs the list unchanged since execute.
			formula.remove(insertIndex);
			calcNotify();
		} else {
			quotaQtyCommand.undo();
		}
		return Result.ok();
	}
}
