/*
 * Makes an undoable change to the fee category of one Quota. The constructor stores the quota and
 * the new category and adds the quota name and category to the description. execute saves the
 * current category, sets the new one and recalculates the whole project. undo puts the saved
 * category back and recalculates again.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/*** 
 * 修改定额的取费类别
 * 
 */
public class ModifyQuotaQflbCommand extends UndoableCommand {

	private Quota quota;
	
	
	/***
	 * 取费类别
	 */
	private String qflb;

	private String backupQflb;
	private String description = "设置定额";

	public ModifyQuotaQflbCommand(Quota quota, String qflb) {
		this.quota = quota;
		this.qflb = qflb;
		this.description += ("[" + quota.getName() + "]的取费类别为[" + qflb+"]");
	}

	@Override
	public Result execute() {
		// The old category is read at execute time; until execute runs, backupQflb is null and
		// undo would write null.
		backupQflb = this.quota.getQFLB();
		this.quota.setQFLB(qflb);
		recalc(this.quota);
		return Result.ok();
	}

	@Override
	public Result undo() {
		this.quota.setQFLB(this.backupQflb);
		recalc(this.quota);
		return Result.ok();
	}

	/**
	 * The quota's root is cast to Project, and the whole project is recalculated, not only this
	 * quota.
	 */
	private void recalc(Quota quota) {
		((Project) quota.getRoot()).calc();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
