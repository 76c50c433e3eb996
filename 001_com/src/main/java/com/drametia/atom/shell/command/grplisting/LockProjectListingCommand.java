/*
 * Undoable command that flips a project's listing lock, pushes the new state to the listing grid,
 * resets the grid's input and refreshes it. Undo repeats the same toggle.
 */
package com.drametia.atom.shell.command.grplisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.GridUtil;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class LockProjectListingCommand extends UndoableCommand {
	private ListingGridComposite composite;
	private GridTreeViewer gridTreeViewer;
	private Project project;
	private CostItem costItem;
	private String desc = "锁定|解锁清单";

	public LockProjectListingCommand(Project project, CostItem costItem,
			GridTreeViewer gridTreeViewer, ListingGridComposite composite) {
		this.composite = composite;
		this.project = project;
		this.costItem = costItem;
		this.gridTreeViewer = gridTreeViewer;
		// The label is chosen once from the state at construction: a locked project gets the
		// unlock label. It is not updated by execute or undo.
		if (project.isListingLock()) {
			desc = "解锁清单";
		} else {
			desc = "锁定清单";
		}
	}

	@Override
	public Result execute() {
		lockOrUnLock();
		return Result.ok();
	}

	private void lockOrUnLock() {
		project.setListingLock(!project.isListingLock());
		// The flag is read after flipping, so the grid receives the new state.
		composite.doListingLock(project.isListingLock());
		composite.setInput(costItem);
		GridUtil.refreshGrid(gridTreeViewer);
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
