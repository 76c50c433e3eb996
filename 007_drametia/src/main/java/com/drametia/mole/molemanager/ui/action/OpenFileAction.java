/*
 * Handles the open-project menu command. Run shows an SWT open dialog filtered to the project file
 * extension, wraps the chosen path in a ProjectDataModel named after the file, and hands it to
 * OpenSelectProjectAction to load and activate. It then rebuilds the recent-files menu. Init must
 * run before run, because the dialog is parented on the shell of the stored window.
 */
package com.drametia.mole.molemanager.ui.action;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.frame.MenuHandler;
import com.drametia.support.tools.FileUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 文件菜单“打开工程”：选择一个工程文件并打开，显示工程界面
 */
public class OpenFileAction implements IWorkbenchWindowActionDelegate
{
	public static final String ID = "com.drametia.mole.molemanager.openfile";

	private IWorkbenchWindow window;

	@Override
	public void dispose(){}

	@Override
	public void init(IWorkbenchWindow window)
	{
		this.window = window;
	}

	@Override
	public void run(IAction action)
	{
		FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN);
		dialog.setText("打开工程");
		dialog.setFilterPath(SystemPathInfo.getDefaultWorkCatalog());
		dialog.setFilterExtensions(new String[] { FileExtension.getFileFilter() });
		dialog.setFilterNames(new String[] { FileExtension.getFileFilterName() });
		String path = dialog.open();
		// The dialog returns null when the user cancels; nothing is loaded then and the recent
		// menu is left as it was.
		if (path == null)
		{
			return;
		}
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setPath(path);
		pdm.setName(FileUtil.getTrueFileName(path));
		// activate true and readOnly false: the opened project becomes the active one and stays
		// savable.
		new OpenSelectProjectAction(pdm, true, false).run();
		MenuHandler.buildRecentOpenMenu();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection){}
}
