/*
 * Switches a quota between automatic and manual summing, sending an upward calc notification after
 * each change. The quantity expression is captured at construction. undo flips the flag back and,
 * when the command had turned auto sum on, writes that expression back.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

public class QuotaSetAutoSumCommand extends UndoableCommand {
	private Quota selectedQuota;
	private String origQtyExprStr;
	private boolean autoSum;
	private String desc = "设置定额是否自动汇总";

	public QuotaSetAutoSumCommand(Quota selectedQuota, boolean autoSum) {
		super();
		this.selectedQuota = selectedQuota;
		this.autoSum = autoSum;
		origQtyExprStr = selectedQuota.getQtyExprStr();
		String temp = autoSum ? "自动汇总" : "手动汇总";
		desc = new StringBuilder("设置定额【").append(selectedQuota.getCode()).append("】为").append(temp).toString();
	}

	@Override
	public Result execute() {
		setAutoSum(autoSum);
		return Result.ok();
	}

	/**
	 * execute and undo share this method, so each change of the flag is followed by the same
	 * UPMSG_TYPE notification.
	 */
	private void setAutoSum(boolean autoSum) {
		selectedQuota.setAutoSum(autoSum);
		selectedQuota.calcNotify(selectedQuota, IMessage.MsgType.UPMSG_TYPE);
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public Result undo() {
		setAutoSum(!autoSum);
		// undo restores the expression only when autoSum was true, and does so after the
		// notification has already been sent.
		if (autoSum) {//原来手动汇总,值需要设置过去
			selectedQuota.setQtyExpr(origQtyExprStr);
		}
		return Result.ok();
	}
}
