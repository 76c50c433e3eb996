/*
 * Undoable command that writes one adjustment expression into a quota, either replacing the
 * adjustment at adjIndex or appending a new one. The first execute builds the adjustment from
 * adjExpr and keeps a clone of it. A later execute (redo) puts that clone back instead of
 * rebuilding it. Undo is delegated to a QuotaAdjustCommandUtil bound to the same quota.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class QuotaDetailCommand extends UndoableCommand {
	private Quota quota;
	private String adjExpr;
	private String description;
	private QuotaAdjustCommandUtil util;
	private int adjIndex;
	private String stdAdjName;
	private String quotaNameConv;
	private QuotaAdjust backUpAdjust;

	public QuotaDetailCommand(Quota quota, String adjExpr,String description, int adjIndex) {
		this.quota = quota;
		this.adjExpr = adjExpr;
		this.description=description;
		util = new QuotaAdjustCommandUtil(quota);
		this.adjIndex = adjIndex;
	}

	@Override
	public Result execute() {
		try {
			List<QuotaAdjust> adjusts = quota.getQuotaAdjustList().getAdjList();
			// An index outside the current list, including a negative one, falls through to
			// appending.
			if (adjIndex >= 0 && adjIndex < adjusts.size()) {
				if (backUpAdjust == null) {
					// stdAdjName and quotaNameConv are used only here, so their setters must be
					// called before the first execute.
					backUpAdjust = quota.replaceAdjustAt(adjIndex, adjExpr, stdAdjName, quotaNameConv).clone();
				} else {
					quota.replaceAdjustAt(adjIndex, backUpAdjust);
				}
			} else {
				if (backUpAdjust == null) {
					backUpAdjust = quota.addAdjust(adjExpr, null, null).clone();
				} else {
					quota.addAdjusts(CollectionUtil.createList(new QuotaAdjust[]{backUpAdjust}));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception is printed and returned as a failed Result carrying its message
			// instead of being thrown.
			return Result.fail(ex.getMessage());
		}
		return Result.ok();
	}

	@Override
	public Result undo() {
		return util.recycleAdjNoNDoQuotaAdjust();
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setStdAdjName(String stdAdjName) {
		this.stdAdjName = stdAdjName;
	}

	public void setQuotaNameConv(String quotaNameConv) {
		this.quotaNameConv = quotaNameConv;
	}
}
