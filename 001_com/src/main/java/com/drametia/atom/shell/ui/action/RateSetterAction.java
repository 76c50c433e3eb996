/*
 * Opens the rate dialog for the active project on the current display's active shell; the other
 * workbench hooks do nothing.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.project.rate.RateDialog;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class RateSetterAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {

	}
	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void run(IAction action) {
		// The project comes from the active project helper, so a project is expected to be open
		// when the action runs.
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
        RateDialog rateDialog = new RateDialog(Display.getCurrent().getActiveShell(),project);
		rateDialog.open();		
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
