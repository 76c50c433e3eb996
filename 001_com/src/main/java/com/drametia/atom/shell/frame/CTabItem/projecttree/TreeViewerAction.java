/*
 * Wraps an IProjectAction as a JFace action that runs on the first item selected in the project
 * tree and, when needsRefresh is set, refreshes that item afterwards. canDeal passes the type
 * check to the wrapped action, and category is only stored for callers.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.views.IProjectAction;

import org.eclipse.jface.action.Action;

public class TreeViewerAction extends Action {
    private ProjectTreeComposite projectTreeComposite;
    private IProjectAction action;
    private String category;
    /**
     * Defaults to false, so no refresh happens unless setNeedsRefresh(true) is called.
     */
    private boolean needsRefresh;

    public TreeViewerAction(ProjectTreeComposite projectTreeComposite, IProjectAction action) {
        this.projectTreeComposite = projectTreeComposite;
        this.action = action;
    }

    @Override
    public void run() {
        // The item is passed on as returned; the wrapped action must handle the case where nothing
        // is selected.
        CostItem item = projectTreeComposite.getFirstSelectItem();
        action.run(item);
        if (needsRefresh)
            projectTreeComposite.refresh(item);
    }

    public boolean canDeal(Class<? extends CostItem> type) {
        return action.canDeal(type);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }
}
