/*
 * Saves every open project in one call, then refreshes the workbench file entry of each project
 * helper that is not read-only. An access-control veto stops everything before saving. A
 * RemoteBusinessException is reported with a fixed failure message instead of its own text.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.AccessControlHandler;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class FileSaveAllAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void run(IAction action) {

		try {			
			if(AccessControlHandler.controlSave()) {
				return;
			}
			ProjectHelperManager.getInstance().saveAllProject();			
			List<ProjectHelper> projectHelpers = ProjectHelperManager.getInstance().getProjectHelpers();
			// Read-only helpers are skipped here, so their file entries are not refreshed after
			// the save-all call.
			for(ProjectHelper helper:projectHelpers) {
				if(helper.isReadOnly())
					continue;
				WorkbenchMutualUtil.refreshFile(helper.getCurPrjDataModel(),ApplicationInfo.ApplicationType);;
			}
		} catch (RemoteBusinessException e) {
			DialogAssistant.openInfomation("保存中出现错误！未能成功保存工程文件！");
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

	@Override
	public void init(IWorkbenchWindow window) {}

	@Override
	public void dispose() {}

}
