/*
 * Moves a BaseItem to a given index within its owner and can move it back. execute reads the
 * current index, asks the owner to move the item and keeps whether that worked. undo moves the
 * item from the new index back to the old one.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * 成本项上下移动
 */
public class MoveCostItemCommand extends UndoableCommand {
	private BaseItem baseItem;
	private boolean moveResult;
	private int newIndex;
	private int oldIndex;
	
	public MoveCostItemCommand(BaseItem baseItem,int index){
		this.baseItem =baseItem;
		this.newIndex = index;
	}
	
	@Override
	public Result execute() {
		BaseItem owner = (BaseItem) this.baseItem.getOwner();
		// The old index is read at execute time, so it reflects the order just before the move.
		this.oldIndex = owner.indexOf(this.baseItem);
		this.moveResult = owner.move(oldIndex, newIndex);
		if(this.moveResult){
			return Result.ok();
		}
		return Result.fail("无法移动");
	}

	@Override
	public String getDescription() {
		return "移动";
	}

	@Override
	public Result undo() {
		// If execute failed, nothing moved, so undo has nothing to reverse and reports success.
		if(!this.moveResult) return Result.ok();
		BaseItem owner = (BaseItem) this.baseItem.getOwner();
		boolean flag = owner.move(newIndex, oldIndex);
		if(flag){
			return Result.ok();
		}
		return Result.fail("无法撤销移动");
	}

}
