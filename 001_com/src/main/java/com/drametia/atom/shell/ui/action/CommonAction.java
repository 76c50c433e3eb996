/*
 * Dispatches a menu action by its ID: the ID is mapped to a CommonActionIdEnum value, and
 * CommonActionUtils notifies the views to carry it out, so one delegate class serves several
 * action entries.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CommonAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void run(IAction action) {
		String actionId = action.getId();
		CommonActionIdEnum commonActionbyID = CommonActionIdEnum.getCommonActionbyID(actionId);
		CommonActionUtils.notifyViewExecute(commonActionbyID);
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
