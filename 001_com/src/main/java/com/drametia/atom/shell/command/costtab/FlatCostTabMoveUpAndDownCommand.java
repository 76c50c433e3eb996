/*
 * Moves one cost item up or down through QuotaCostTabCtrl, and undoes the move by moving the item
 * the opposite way. The command keeps the item's code and its quota, not the item or its row. Each
 * execute or undo finds the item again by code in the quota's current cost table and passes its
 * row number to moveItem. If the item can no longer be found, the call returns a failure and
 * nothing moves.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.QuotaCostTabCtrl;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.treenode.TreeNode;

public class FlatCostTabMoveUpAndDownCommand extends CommonCostTabCommand {
	private String selectCostItemCode;
	private QuotaCostTabCtrl quotaCostTabCtrl;
	private MoveUpAndDownCommand.Direction direction;
	private Quota quota;
	
	/**
	 * 通过起始节点构造命令
	 * @param treeNode
	 * @param quotaCostTabCtrl
	 * @param direction
	 */
	public FlatCostTabMoveUpAndDownCommand(TreeNode treeNode, QuotaCostTabCtrl quotaCostTabCtrl, MoveUpAndDownCommand.Direction direction) {
		// No table goes to the base class; the table is always read through quota.getCostTab().
		super(null);
		FlatCalcCostItem selectItem = (FlatCalcCostItem) treeNode.getData();
		selectCostItemCode = selectItem.getCode();
		// The item's owner's owner must be a Quota, or this cast fails.
		quota = (Quota) selectItem.getOwner().getOwner();
		this.quotaCostTabCtrl = quotaCostTabCtrl;
		this.direction = direction;
	}
	
	/**
	 * Returns null when the quota's table is not a FlatCostTab or the code is not found.
	 */
	private FlatCalcCostItem getFlatCalcItemByCode(String code) {
		CostTab costTab = quota.getCostTab();
		if (costTab instanceof FlatCostTab) {
			int index = costTab.getItemIndexByCode(code);
			if (index != -1) {
				return (FlatCalcCostItem) costTab.getItem(index);
			}
		}
		return null;
	}

	@Override
	public Result execute() {
		FlatCalcCostItem selectItem = getFlatCalcItemByCode(selectCostItemCode);
		if (selectItem == null) {
			return Result.fail("没有可移动的项！");
		}
		// The row number is the item index plus one, so an item at index 2 is row 3.
		int curRowIndex = quota.getCostTab().getItemIndexByCode(selectCostItemCode) + 1;
		quotaCostTabCtrl.moveItem(curRowIndex, MoveUpAndDownCommand.Direction.UP == direction);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		if (MoveUpAndDownCommand.Direction.UP == direction) {
			return "上移";
		}
		return "下移";
	}

	@Override
	public Result undo() {
		FlatCalcCostItem selectItem = getFlatCalcItemByCode(selectCostItemCode);
		if (selectItem == null) {
			return Result.fail("无法撤销移动！");
		}
		int curRowIndex = quota.getCostTab().getItemIndexByCode(selectCostItemCode) + 1;
		// The direction is flipped here: undoing an UP move passes false, which moves the item
		// down.
		quotaCostTabCtrl.moveItem(curRowIndex, MoveUpAndDownCommand.Direction.UP != direction);
		return Result.ok();
	}

}
