/*
 * Replaces a quota's adjustment list with a clone of the list the caller supplied, then reapplies
 * the quota's adjustments. The direction affects only the description text. undo goes through a
 * QuotaAdjustCommandUtil that the constructor builds for the same quota.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

public class MoveQuotaAdjustCommand extends UndoableCommand {
	private QuotaAdjustCommandUtil util;
	private Quota quota;
	private QuotaAdjustList newQuotaAdjustList;
	private MoveUpAndDownCommand.Direction direction;

	public MoveQuotaAdjustCommand(Quota quota, QuotaAdjustList newQuotaAdjustList,
			MoveUpAndDownCommand.Direction direction) {
		super();
		this.quota = quota;
		util = new QuotaAdjustCommandUtil(quota);
		this.newQuotaAdjustList = newQuotaAdjustList;
		this.direction = direction;
	}

	@Override
	public Result execute() {
		if (quota == null || newQuotaAdjustList == null) {
			return Result.fail("没有可移动的换算");
		}
		try {
			// The quota receives the result of clone() rather than newQuotaAdjustList itself, and
			// a new clone is taken on each execute, including a redo.
			quota.setQuotaAdjustList(getNewQuotaAdjustList());
			// doAdjust runs only after the new list is set, so the adjustments are applied from
			// that list.
			quota.doAdjust();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return Result.ok();
	}

	//返回克隆副本
	private QuotaAdjustList getNewQuotaAdjustList() throws CloneNotSupportedException {
		if (newQuotaAdjustList == null) {
			return null;
		} else {
			return newQuotaAdjustList.clone();
		}
	}

	@Override
	public String getDescription() {
		// Any direction other than UP, null included, is described as a move down.
		return new StringBuilder(direction == MoveUpAndDownCommand.Direction.UP ? "上移" : "下移").append("换算式")
				.toString();
	}

	@Override
	public Result undo() {
		if (quota == null) {
			return Result.fail("定额不存在，撤销失败！");
		}
		return util.recycleAdjNoNDoQuotaAdjust();
	}

}
