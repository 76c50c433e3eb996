/*
 * Deletes the selected rows of a flat cost table, together with the deeper-level rows under each
 * one, and restores the whole table on undo. execute first keeps a full copy of the table. It then
 * gathers the rows to delete in a set, so overlapping selections count once, and deletes from the
 * highest row down so that each deletion leaves the rows still pending in place. undo clears the
 * table and reassigns it from the copy, so execute must have run first.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.flat.IndexMaintainUtil;
import com.drametia.basic.ui.command.Result;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 删除费用表项命令
 */
public class DelCostTabItemCommand extends CommonCostTabCommand {
	/**
	 * 记录初始的造价表对象，用于撤销
	 */
	private FlatCostTab orignCostTab;
	/**
	 * Row numbers from the caller, mapped to item indexes through IndexMaintainUtil; any that map
	 * outside the table are skipped.
	 */
	private int[] rowIndexes;
	
	/**
	 * 可执行命令构造器
	 * @param flatCostTab
	 * @param rowIndexes
	 */
	public DelCostTabItemCommand(FlatCostTab flatCostTab, int[] rowIndexes) {
		super(flatCostTab);
		this.rowIndexes = rowIndexes;
	}
	
	/**
	 * 复制造价表对象
	 * @param flatCostTab
	 */
	private FlatCostTab cloneFlatCostTab(FlatCostTab flatCostTab){
		FlatCostTab clone = new FlatCostTab();
		clone.assign(flatCostTab);
		return clone;
	}

	@Override
	public Result execute() {
		// 设置造价表的备份
		orignCostTab = cloneFlatCostTab(costTab);
		// 收集要删除的行序号，包括各项的下级子项
		Set<Integer> delSet = new HashSet<>();
		for (int i = rowIndexes.length - 1; i >= 0; i--) {
			int index = IndexMaintainUtil.convertRowIndexToIndex(rowIndexes[i]);
			if (index >= 0 && index < costTab.subSize()) {
				delSet.add(IndexMaintainUtil.convertIndexToRowIndex(index));
				// Children are the items right after the selected one with a greater level. For
				// levels 1,2,3,2,1, selecting index 0 collects indexes 0 to 3 and stops at index
				// 4, whose level is not greater.
				int level = ((FlatCalcCostItem) costTab.getItem(index)).getLevel();
				int beginIndex = index + 1;
				while (beginIndex < costTab.subSize()) {
					FlatCalcCostItem calcItem = (FlatCalcCostItem) costTab.getItem(beginIndex);
					if (calcItem.getLevel() > level) {
						delSet.add(IndexMaintainUtil.convertIndexToRowIndex(beginIndex));
						beginIndex++;
					} else {
						break;
					}
				}
			}
		}
		// 按照索引从小到大排列，从大到小删除子项
		Integer[] delArray = delSet.toArray(new Integer[delSet.size()]);
		// Sorted ascending and walked from the end, so the highest index is deleted first.
		Arrays.sort(delArray);
		for (int i = delArray.length -1; i >= 0; i--) {
			int index = IndexMaintainUtil.convertRowIndexToIndex(delArray[i]);
			costTab.delete(index);
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "删除费用表项";
	}

	@Override
	public Result undo() {
		// 清空造价表，恢复原有内容
		costTab.clear();
		costTab.assign(orignCostTab);
		return Result.ok();
	}

}
