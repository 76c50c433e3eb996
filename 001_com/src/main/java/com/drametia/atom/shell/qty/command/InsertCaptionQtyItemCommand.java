/*
 * Undoably inserts a caption row with sum "1" at a fixed index in the formula's expression list,
 * then calls calcNotify. Undo removes whatever sits at that index.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.basic.ui.command.Result;

/**
 * 插入标题行
 */
public class InsertCaptionQtyItemCommand extends QtyCommonCommand {
	
	private CaptionQtyExpression qtyExpression;//表达式
	private int insertIndex;//插入位置
	
	public InsertCaptionQtyItemCommand(CostItem item,MultyFormula formula, int insertIndex){
		super(item,formula);
		this.insertIndex = insertIndex;
		this.qtyExpression = new CaptionQtyExpression();
		qtyExpression.setSum("1");
	}

	@Override
	public Result execute() {
		// Writes straight into the list from getQtyExpressionList and runs none of the quota steps
		// that the other insert commands use.
		formula.getQtyExpressionList().add(insertIndex,qtyExpression);
		calcNotify();
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "插入表达式标题行";
	}

	/**
	 * 撤销
	 */
	public Result undo() {
		// Removal is by position, so undo relies on the list being unchanged since execute.
		formula.getQtyExpressionList().remove(insertIndex);
		calcNotify();
		return Result.ok();
	}
}
