/*
 * Toolbar action that opens the launcher on the "monfileDownload" function under the active shell,
 * after reading the active project's survey city and the current year and month.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.project.monfile.composite.LauncherUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 下载xxj的动作类
 */
public class XXJDownAction implements IWorkbenchWindowActionDelegate {

	public XXJDownAction() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		Project prj = ProjectHelperManager.getInstance().getActiveProject();
		// surveyCity stays an empty string when no project is active.
		String surveyCity ="";
		if (prj != null){
			surveyCity = prj.getSurveyCity();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January gives 0.
		int month = c.get(Calendar.MONTH);
		LauncherUtil.showLauncherFunc(ShellUtils.getActiveShell(),"monfileDownload");
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
