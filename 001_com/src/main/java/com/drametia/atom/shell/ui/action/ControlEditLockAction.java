/*
 * Toggles whether control prices may be edited on the active project. Projects on the 17 cost
 * quota go through a locking-option dialog instead, and views refresh only when that dialog is
 * confirmed and reports a change; other projects simply flip the current editable flag through
 * CostControlLogicHandler.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.util.other.CostControlLogicHandler;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 
 * @title：控制价可编辑状态设置action
 */
public class ControlEditLockAction implements IWorkbenchWindowActionDelegate
{
	
	@Override
	public void dispose()
	{
	}

	
	@Override
	public void init(IWorkbenchWindow window)
	{
	}

	
	@Override
	public void run(IAction action)
	{
		ProjectHelperManager helperManager= ProjectHelperManager.getInstance();
		// Assumes a project is active; the helper is used without a null check.
		Project project = helperManager.getActiveProjectHelper().getProject();
		//17定额工程通过锁定选项对话框设置
		if (CostQuotaUtil.is17CostQuota(project)) 
		{
			changeLogic(project);
			return;
		}
		CostControlLogicHandler.changeControlPrice(project, !project.isControlPriceEditable());
	}
	
	private void changeLogic(Project project) {
		Shell activeShell = ShellUtils.getActiveShell();
		CostLockingOptionDialog optionDialog = new CostLockingOptionDialog(activeShell, project);
		// Cancel, or OK with no change made, leaves the views untouched.
		if (optionDialog.open() == Window.OK) {
			if (optionDialog.isDirty())
			{
				CostControlExecuteAction.refresh();
			}
		}
	}

	
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
}
