/*
 * F2 rename action. It opens a blocking ChangeNameDialog for the first selected tree item,
 * skipping unit-cost spec nodes. On OK it marks the active project dirty, and it always refreshes
 * the tree grid.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.ChangeNameDialog;
import com.drametia.basic.ui.grid.GridUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;

public class ModifyNameAction extends ProjectTreeAction {

    private ProjectTreeComposite projectTreeComposite;

    public ModifyNameAction(ProjectTreeComposite prjTreeProvider, ProjectActionGrp prjActionGrp) {
        super(prjTreeProvider, prjActionGrp);
        projectTreeComposite = prjTreeProvider;
        setText("修改名称\tF2");
    }

    @Override
    public void run() {
        CostItem ci = projectTreeComposite.getFirstSelectItem();
        if (projectTreeComposite.getViewCtrl().isUnitCostSpecNode(ci))
            return;
        ChangeNameDialog cnd = new ChangeNameDialog(Display.getCurrent().getActiveShell(), ci);
        cnd.setBlockOnOpen(true);
        // With setBlockOnOpen(true), open returns only after the dialog closes, so its result and
        // getCurName are final here.
        if (cnd.open() == IDialogConstants.OK_ID) {
            if (ci instanceof Project) {
                projectTreeComposite.getProjectDetailView().updataPartTitle(cnd.getCurName());
            }
            ProjectViewUtils.setActiveDirty(true);
        }
        // The grid is refreshed even when the dialog was cancelled.
        GridUtil.refreshGrid(prjTreeProvider.getGridTreeViewer());

        if (ci instanceof Project) {
            // Needs the action group from the two-argument constructor. Renaming the project root
            // reruns the SELECTCOSTITEM action.
            prjActionGrp.runAction("SELECTCOSTITEM");
        }
    }

}
