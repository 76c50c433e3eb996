/*
 * Undoable command that flips both the listing-name lock and the listing-feature lock of a project
 * and then refreshes the feature view. Because each run flips both flags, undo is the same toggle.
 */
package com.drametia.atom.shell.command.grplisting;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.listingconv.query.ProjectFeatureComposite;
import com.drametia.atom.shell.speclisting.LockListingAction;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

public class LockLNCommand extends UndoableCommand {
	private ProjectFeatureComposite projectFeatureComposite;
	private Project project;
	private String desc = "锁定|解锁清单名称及特征";

	public LockLNCommand(Project project, String desc,
			ProjectFeatureComposite projectFeatureComposite) {
		this.project = project;
		// A null or empty description keeps the default label.
		if (!StringUtil.isStringEmptyOrNull(desc)) {
			this.desc = desc;
		}
		this.projectFeatureComposite = projectFeatureComposite;
	}

	@Override
	public Result execute() {
		lockOrUnLock();
		return Result.ok();
	}

	private void lockOrUnLock() {
		// The two flags are flipped independently, so if they differed before, they still differ
		// after.
		project.setListingNameLock(!project.isListingNameLock());
		project.setListingFeatureLock(!project.isListingFeatureLock());
		LockListingAction.changeLockListingNameState(projectFeatureComposite);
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
