/*
 * Workbench action that opens the dialog for deleting an efficiency-reduction fee, bound to the
 * cost item selected in the active project detail view. Its other delegate callbacks do nothing.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.falleffective.DelFallEffectDialog;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.ShellUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 删除降效费用项 Action
 * 
 */
public class DelFallEffectAction implements
		IWorkbenchWindowActionDelegate
{

	@Override
	public void run(IAction action) {
		// 1.判断是否选中费用项

		ProjectDetailView projectTreeView = ProjectViewUtils.getActiveProjectDetailView();
        ISelection selection = projectTreeView.getProjectTreeComposite().getSelection();
		// Only a structured selection whose first element is a CostItem opens the dialog; other
		// selections are ignored, and extra selected items are not used.
		if (selection instanceof StructuredSelection) {
			StructuredSelection sSelection = (StructuredSelection) selection;
			Object element = sSelection.getFirstElement();

			if (element instanceof CostItem) {

				Shell shell = ShellUtils.getActiveShell();
				// The dialog is opened with the active shell as parent, and its return code is
				// discarded.
				DelFallEffectDialog dialog = new DelFallEffectDialog(shell,(CostItem) element);
				dialog.open();

			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

}
