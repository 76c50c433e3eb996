/*
 * Undoable command that flips the quota-name lock; undo flips it again.
 */
package com.drametia.atom.shell.command.grplisting;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

public class LockQNCommand extends UndoableCommand {
	private String desc = "锁定|解锁定额名称";

	public LockQNCommand(String desc) {
		if (!StringUtil.isStringEmptyOrNull(desc)) {
			this.desc = desc;
		}
	}

	@Override
	public Result execute() {
		lockOrUnLock();
		return Result.ok();
	}

	private void lockOrUnLock() {
		// The project is looked up from the active project helper on every call, so execute and
		// undo each act on whichever project is active at that moment.
		Project project = ProjectHelperManager.getInstance()
				.getActiveProjectHelper().getProject();
		project.setQuotaNameLock(!project.isQuotaNameLock());
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public Result undo() {
		lockOrUnLock();
		return Result.ok();
	}
}
