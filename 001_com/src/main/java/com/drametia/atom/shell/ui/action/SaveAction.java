/*
 * Saves the active project and then refreshes its data model file in the workbench; a remote
 * failure is shown in an info dialog.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.Action;

/**
 * 保存编辑的工程
 */
public class SaveAction extends Action {
	@Override
	public void run() {
		try {
			ProjectHelperManager.getInstance().saveActiveProject();
			// Runs only when the save returned without throwing.
			WorkbenchMutualUtil.refreshFile(ProjectHelperManager.getInstance().getActiveProjectHelper().getCurPrjDataModel(), ApplicationInfo.ApplicationType);
		}
		catch (RemoteBusinessException e) {
			DialogAssistant.openInfomation(e.getMessage());
		}
	}
}
