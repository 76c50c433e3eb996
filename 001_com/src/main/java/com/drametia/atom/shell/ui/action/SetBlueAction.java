/*
 * Switches the theme color to blue by running a BaseSetThemeColorAction built with "蓝色"; the other
 * workbench hooks do nothing.
 */
package com.drametia.atom.shell.ui.action;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 主题色设置为蓝色
 */
public class SetBlueAction implements IWorkbenchWindowActionDelegate {
	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void run(IAction action) {
		// A fresh instance is made on every run, so nothing is kept between runs.
		BaseSetThemeColorAction setBlueAction = new BaseSetThemeColorAction("蓝色");
		setBlueAction.run();
	}


	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
