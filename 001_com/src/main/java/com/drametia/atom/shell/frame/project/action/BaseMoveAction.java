/*
 * Moves the first selected tree node one place up or down among its siblings. Captions are moved
 * through a MoveCaptionCommand executed by the tree provider. Other nodes are shifted directly
 * inside their owner's child list.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.MoveCaptionCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.basic.ui.command.Result;

public class BaseMoveAction extends ProjectTreeAction {

	public BaseMoveAction(ProjectTreeComposite prjTreeProvider) {
		super(prjTreeProvider);
	}

	protected void moveItem(boolean isUp) {
		CostItem ci = prjTreeProvider.getFirstSelectItem();
		// A Project root, or a node whose owner is not a BaseItem, cannot be moved.
		if(!(ci.getOwner() instanceof BaseItem)|| ci instanceof Project) {
			return;
		}
		BaseItem owner = (BaseItem) ci.getOwner();
		boolean result = false;
		if (ci instanceof Caption) {
			MoveUpAndDownCommand.Direction type = isUp ? MoveUpAndDownCommand.Direction.UP
					: MoveUpAndDownCommand.Direction.DOWN;
			Result execute = prjTreeProvider.execute(new MoveCaptionCommand((Caption) ci, type));
			result = execute.success();
		} else {
			// The target index is one step from the current index. For example, at index 3 a move
			// up calls move(3, 2) and a move down calls move(3, 4).
			int curIndex = owner.indexOf(ci);
			int fromIndex = curIndex, toIndex;
			if(isUp) {
				--curIndex;
				toIndex = curIndex;
			} else {
				++curIndex;
				toIndex = curIndex;
			}
			result = owner.move(fromIndex, toIndex);
		}
		// When the move fails, nothing is refreshed and the project is not marked dirty.
		if (!result) {
			return;
		}
		prjTreeProvider.getGridTreeViewer().refresh();
		prjTreeProvider.refreshCurTabItem();
		// The project is marked dirty so that the reordering counts as an unsaved change.
		prjTreeProvider.getProject().setDirty(true);
	}

}
