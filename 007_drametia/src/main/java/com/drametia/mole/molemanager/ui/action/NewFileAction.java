/*
 * Menu delegate whose only work is in run: each click builds a fresh NewProjectAction rooted at
 * the default work catalog and runs it. Init, dispose and selection changes are ignored, so the
 * delegate keeps no state between clicks.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.molemanager.filemanage.action.NewProjectAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 文件菜单“新建工程”：在默认工作目录打开新建工程向导，新建后打开该工程
 */
public class NewFileAction implements IWorkbenchWindowActionDelegate
{
	public static final String ID = "com.drametia.atom.shell.newfileAction";

	@Override
	public void dispose(){}

	@Override
	public void init(IWorkbenchWindow window){}

	@Override
	public void run(IAction action)
	{
		new NewProjectAction(SystemPathInfo.getDefaultWorkCatalog()).run();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection){}
}
