/*
 * Adds one adjustment expression to a quota as an undoable command. The first execute creates the
 * adjustment from adjExpr and keeps a clone of it. After an undo, a redo adds that clone back
 * instead of parsing the expression again. Any exception becomes a failed result carrying its
 * message.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

public class QuotaAddCommand extends UndoableCommand {
	private QuotaAdjustCommandUtil util;
	private Quota quota;
	private String adjExpr;
	private String description;
	// 首次执行时备份，重做时使用
	private QuotaAdjust backUpAdjust;

	public QuotaAddCommand(Quota quota, String adjExpr, String description) {
		super();
		this.quota = quota;
		util = new QuotaAdjustCommandUtil(quota);
		this.adjExpr = adjExpr;
		this.description = description;
	}

	@Override
	public Result execute() {
		try {
			if (backUpAdjust == null) {// 第一次
				// backUpAdjust also serves as the first-run flag: it stays null until an execute
				// succeeds, so an addAdjust that throws is retried from adjExpr next time.
				backUpAdjust = quota.addAdjust(adjExpr,null,null).clone();
			} else {//撤销后重做，数据还原
				quota.addAdjusts(CollectionUtil.createList(backUpAdjust));
			}
		} catch (Exception ex) {
			return Result.fail(ex.getMessage());
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		return util.recycleAdjNoNDoQuotaAdjust();
	}
}
