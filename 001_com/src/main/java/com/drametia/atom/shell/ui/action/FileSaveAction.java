/*
 * Saves the active project when a project detail view is the active part, then refreshes that
 * project's file entry in the workbench. A read-only project or a save blocked by access control
 * ends the action without saving. A RemoteBusinessException from any step is shown to the user as
 * its own message.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.AccessControlHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class FileSaveAction implements IWorkbenchWindowActionDelegate {

	/**
	 * Action ID that FileSaveAsAction uses to hand off to this action when the chosen path is the
	 * current project file.
	 */
	public static final String ID = "com.drametia.atom.shell.saveAction";
	
	@Override
	public void run(IAction action) {

		IWorkbenchPart activeViewPart = ViewInternalUtil.getActiveViewPart();
		if (!(activeViewPart instanceof ProjectDetailView)) {
			return;
		}

		try {
			ProjectHelper projectHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
			if(projectHelper.isReadOnly())
				return;
			// A true result from controlSave ends the action before anything is saved.
			if(AccessControlHandler.controlSave()) {
				return;
			}
			boolean result = ProjectHelperManager.getInstance().saveProject(projectHelper);
			// The file refresh only follows a save that reports success.
			if(result) {
				WorkbenchMutualUtil.refreshFile(projectHelper.getCurPrjDataModel(),ApplicationInfo.ApplicationType);;
			}
		} catch (RemoteBusinessException e) {
			DialogAssistant.openInfomation(e.getMessage());
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

	@Override
	public void init(IWorkbenchWindow window) {}

	@Override
	public void dispose() {}

}
