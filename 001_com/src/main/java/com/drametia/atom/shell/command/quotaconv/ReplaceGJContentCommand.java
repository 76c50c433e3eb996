/*
 * Changes the component makeup of a quota by handing an old and a new material to the project's
 * MaterialList.cloneComponentMate, and can undo the change. The constructor finds the material
 * list through the quota's root and keeps a clone of the old material made by
 * cloneComponentMate(old, false). execute and undo both call cloneComponentMate(old, source), with
 * the new material and the saved clone as the source.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

public class ReplaceGJContentCommand extends UndoableCommand {
	private Material newMaterial;
	private Quota quota;
	private Material oldMaterial;
	/**
	 * Backup made at construction, before any execute changes the old material.
	 */
	private Material backMaterial;
	private MaterialList mateList;

	public ReplaceGJContentCommand(Quota quota, Material newMaterial, Material oldMaterial) {
		this.newMaterial = newMaterial;
		this.quota = quota;
		this.oldMaterial = oldMaterial;
		backOldMate();
	}

	private void backOldMate() {
		if (quota == null) {
			return;
		}
		IBaseItem root = quota.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			// mateList stays null when the quota is null or its root is not a Project, and execute
			// then fails.
			mateList = project.getMaterialList();
			backMaterial = mateList.cloneComponentMate(oldMaterial, false);
		}
	}

	@Override
	public Result execute() {
		// A quota without children, or a missing old material, is rejected before the list is
		// checked.
		if (!quota.hasChildren() || oldMaterial == null) {
			return Result.fail("未选择需要替换的构件");
		}
		if (mateList == null) {
			return Result.fail("可能无父项，无法修改构件组成");
		}
		mateList.cloneComponentMate(oldMaterial, newMaterial);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "修改构件组成";
	}

	@Override
	public Result undo() {
		// Uses the same overload as execute, with the backup taken at construction as the source.
		mateList.cloneComponentMate(oldMaterial, backMaterial);
		
		return Result.ok();
	}
}
