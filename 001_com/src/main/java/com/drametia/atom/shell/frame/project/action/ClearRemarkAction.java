/*
 * Opens the clean-up options dialog for the first selected tree item and refreshes the current tab
 * once the dialog closes.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.frame.project.dialog.ClearRemarkOptionDialog;
import com.drametia.basic.ui.util.ShellUtils;

import org.eclipse.jface.action.Action;

public class ClearRemarkAction extends Action {

    private IProjectTreeCompositeProvider projectTreeComposite;

    public ClearRemarkAction(IProjectTreeCompositeProvider prjTreeProvider) {
        super("一键清理(&Q)");
        projectTreeComposite = prjTreeProvider;
    }

    @Override
    public void run() {
        // The selection is passed on as-is, even when it is null.
        CostItem sel = projectTreeComposite.getFirstSelectItem();
        ClearRemarkOptionDialog dialog = new ClearRemarkOptionDialog(ShellUtils.getActiveShell(), sel);
        dialog.open();
        // Runs after the dialog closes whatever the user chose, so the tab always shows the latest
        // data.
        projectTreeComposite.refreshCurTabItem();
    }

}
