/*
 * Moves an item one slot up or down among its owner's children, and moves it back on undo. execute
 * derives the neighbour index from the item's current index and stores whether owner.move
 * succeeded. undo does nothing when that move failed. Otherwise undo reads the item's index again
 * and moves it one slot in the opposite direction.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * 上下移动条目
 */
public class MoveUpAndDownCommand extends UndoableCommand {

	public static enum Direction {
		UP, DOWN
	}

	/** 当前条目（定额、子目或清单） */
	private BaseItem baseItem;

	/** 移动结果，通过execute后确定，undo时添加判断 */
	private boolean moveResult;

	/** 方向 */
	private Direction direction;

	public MoveUpAndDownCommand(BaseItem baseItem, Direction direction) {
		this.baseItem = baseItem;
		this.direction = direction;
	}

	@Override
	public Result execute() {
		// 获得当前条目所在父级
		BaseItem owner = (BaseItem) baseItem.getOwner();
		// 获得当前条目的索引
		int curIndex = owner.indexOf(baseItem);
		int newIndex = -1;
		if (Direction.UP == direction) {
			// For example, index 3 moving UP calls move(3,2). Index 0 moving UP gives -1, and
			// owner.move's result decides whether the move is refused.
			newIndex = curIndex - 1;
		} else {
			newIndex = curIndex + 1;
		}
        moveResult = owner.move(curIndex, newIndex);
        if (moveResult) {
            return Result.ok();
        } else {
            return Result.fail("无法移动");
        }
	}

	@Override
	public Result undo() {

        // A failed execute changed nothing, so undo reports success without moving.
        if (!moveResult) {
            return Result.ok();
        }

		// 修改前所在父级
		BaseItem owner = (BaseItem) baseItem.getOwner();
		// 获得目标索引
		int curIndex = owner.indexOf(baseItem);
		int newIndex = -1;
		if (Direction.UP == direction) {
			newIndex = curIndex + 1;
		} else {
			newIndex = curIndex - 1;
		}
		boolean flag = owner.move(curIndex, newIndex);
		if (flag) {
			return Result.ok();
		} else {
			return Result.fail("无法撤销移动");
		}
	}

	@Override
	public String getDescription() {

		String discription = "";
		if (Direction.UP == direction) {
			discription = "上移";
		} else {
			discription = "下移";
		}
		// Only Quota items get the noun suffix; other items get the verb alone.
		if (baseItem instanceof Quota) {
			discription += "定额";
		}

		return discription;
	}

}
