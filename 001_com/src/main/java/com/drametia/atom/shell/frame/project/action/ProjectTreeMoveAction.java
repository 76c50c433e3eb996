/*
 * Moves the selected tree item one position up or down among its owner's children. Captions go
 * through a MoveCaptionCommand run by the provider, which reports a Result. Other items are moved
 * by index directly on the owner BaseItem. Only a successful move refreshes the tree and the
 * current tab and marks the project dirty.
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

public class ProjectTreeMoveAction extends BaseMoveAction {
    /**
     * Fixed at construction, so run always moves in this one direction.
     */
    private boolean isUp;

    public ProjectTreeMoveAction(ProjectTreeComposite prjTreeProvider, boolean isUp) {
        super(prjTreeProvider);
        this.isUp = isUp;
    }

    @Override
    public void run() {
        moveItem(isUp);
    }

    @Override
    protected void moveItem(boolean isUp) {
        CostItem ci = prjTreeProvider.getFirstSelectItem();
        // The project itself, and any item whose owner is not a BaseItem, cannot be moved, so the
        // action does nothing.
        if (!(ci.getOwner() instanceof BaseItem) || ci instanceof Project) {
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
            // Example: an item at index 3 goes to index 2 when moving up and to index 4 when
            // moving down; owner.move decides whether a move at either end succeeds.
            int curIndex = owner.indexOf(ci);
            int fromIndex = curIndex, toIndex;
            if (isUp) {
                toIndex = curIndex - 1;
            } else {
                toIndex = curIndex + 1;
            }
            result = owner.move(fromIndex, toIndex);
        }
        // A failed move leaves the views and the dirty flag untouched.
        if (!result)
            return;

        prjTreeProvider.getGridTreeViewer().refresh();
        prjTreeProvider.refreshCurTabItem();
        prjTreeProvider.getProject().setDirty(true);
    }

}
