/*
 * Asks for confirmation and, only when the question dialog returns 0, copies budget prices into
 * control prices through CostControlExecuteAction, first the general prices and then material
 * prices. It then refreshes the views and marks the active project dirty so the change can be
 * saved.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class Budget2ControlAction implements IWorkbenchWindowActionDelegate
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
		int openQuestion = DialogAssistant.openQuestion("是否将预算价设置为控制价？");
		// Any answer code other than 0 leaves prices unchanged and skips the refresh.
		if (openQuestion != 0)
		{
			return;
		}
		CostControlExecuteAction.preToCtrl();
		CostControlExecuteAction.matePriToCtrl();
		CostControlExecuteAction.refresh();
		ProjectViewUtils.setActiveDirty(true);
	}

	
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
}
