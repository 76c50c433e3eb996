/*
 * Opens a change-password dialog when the active project's survey already holds a non-empty "密码"
 * value, and a set-password dialog otherwise.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.shell.dialog.ModifyPwdInProcessDialog;
import com.drametia.atom.shell.dialog.PswSetterDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

import java.security.InvalidParameterException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 设置工程密码的命令
 */
public class PwdSetterAction implements IWorkbenchWindowActionDelegate {
	@Override
	public void run(IAction action) {
		ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
		Survey survey = ph.getProject().getSurvey();
		SurveyItem surveyItem = survey.getItemByName("密码");

		// A missing "密码" item or an empty value counts as no password yet and leads to the set
		// dialog. Otherwise the current value is handed to the modify dialog.
		if ((surveyItem != null) && (!StringUtil.isStringEmptyOrNull(surveyItem.getValue()))) {
			try {
				// 修改密码
				ModifyPwdInProcessDialog dialog = new ModifyPwdInProcessDialog(Display.getCurrent().getActiveShell(), surveyItem.getValue());
				dialog.open();
				// The project file is refreshed in the workbench only on this branch, after the
				// modify dialog's open call returns.
				WorkbenchMutualUtil.refreshFile(ph.getCurPrjDataModel(), ApplicationInfo.ApplicationType);
			}
			catch (RemoteBusinessException e) {
				DialogAssistant.openInfomation(e.getMessage() + ",无法修改密码。");
			}catch(InvalidParameterException e){
				DialogAssistant.openInfomation(e.getMessage());
			}
		} else {
			// 设置密码
			PswSetterDialog pwdDialog = new PswSetterDialog(Display.getCurrent().getActiveShell());
			pwdDialog.open();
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
