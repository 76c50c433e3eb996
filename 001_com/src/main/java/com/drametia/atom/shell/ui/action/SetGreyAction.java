/*
 * A workbench action that switches the theme color to the grey setting by passing its color name
 * to BaseSetThemeColorAction.
 */
package com.drametia.atom.shell.ui.action;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 灰
 */
public class SetGreyAction implements IWorkbenchWindowActionDelegate {

	public void dispose() {}

	public void init(IWorkbenchWindow window) {}

	/**
	 * Each run builds a fresh BaseSetThemeColorAction with this color name.
	 */
	public void run(IAction action) {
		(new BaseSetThemeColorAction("灰色")).run(); 
	}

	public void selectionChanged(IAction action, ISelection selection) {}
}
