/*
 * Workbench action that opens the description dialog for the active project; the other delegate
 * callbacks are empty.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.editor.DescriptionDialog;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 弹出项目描述对话框
 */
public class DescriptionAction implements IWorkbenchWindowActionDelegate
{
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose(){}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window){}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) 
	{
		// The project is taken from the active project helper on each run, so the dialog always
		// follows the project that is currently active.
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		// Display.getCurrent returns null off the UI thread, so this relies on run being called on
		// that thread, as workbench action delegates are.
		DescriptionDialog dlg = new DescriptionDialog(Display.getCurrent().getActiveShell(),
				project);
		dlg.open();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection){}
}
