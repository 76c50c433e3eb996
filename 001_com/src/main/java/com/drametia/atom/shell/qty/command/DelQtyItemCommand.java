/*
 * Undoably removes a set of rows from a MultyFormula and puts them back at their old positions on
 * undo. Both directions then run the base quota steps and calcNotify. qtyExpressions and
 * selectedIndex are parallel lists, where entry j holds a row and its index.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;

import java.util.List;

/**
 * 删除表达式
 */
public class DelQtyItemCommand extends QtyCommonCommand {

	private List<QtyExpression> qtyExpressions;
	private List<Integer> selectedIndex;

	public DelQtyItemCommand(CostItem item,MultyFormula formula, List<QtyExpression> qtyExpressions, List<Integer> selectedIndex){
		super(item,formula);
		this.qtyExpressions = qtyExpressions;
		this.selectedIndex = selectedIndex;
	}

	@Override
	public Result execute() {
		int size = formula.childrenSize();
		int j = 0;
		// Expects selectedIndex in ascending order. The walk compares i against the j-th index,
		// removes that row, and stops once every index has been matched.
		for(int i=0; i<=size; i++) {
			if(i == selectedIndex.get(j).intValue()){
				boolean hasRemove = false;
				if(!hasRemove){
					formula.remove(qtyExpressions.get(j));
				}
				j ++;
				if(selectedIndex.size() == j){
					break;
				}
			}
		}
		processQuotaCmdExe(item);
		calcNotify();
		executeQuotaQty();
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return new StringBuilder("删除").append(qtyExpressions.size()).append("行表达式").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * 撤销
	 */
	public Result undo() {
		// Rows are reinserted in ascending index order, so each insert lands at its original slot.
		// For indices 1 and 3, row 1 returns first, which makes position 3 correct again for the
		// second row.
		for(int j=0;j<qtyExpressions.size();j++) {
			formula.insert(selectedIndex.get(j).intValue(),qtyExpressions.get(j));
		}
		processQuotaCmdUndo(item);
		calcNotify();
		undoQuotaQty();
		return Result.ok();
	}
}
