/*
 * Opens a bundled PDF manual. run passes a fixed file name to openFile, which looks it up in the
 * area workbench directory and either opens it through the OS support service or tells the user it
 * is missing.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class HelpAction implements IWorkbenchWindowActionDelegate {

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		openFile("海迈云计价平台操作手册.pdf");  
	}
	/**
	 * Public, so any file name relative to the area workbench directory can be opened the same
	 * way.
	 */
	public void openFile(String fileName) {
		File f = new File(SystemPathInfo.getAreaWorkBenchPath(),fileName);
		// A directory with the same name fails the isFile test and falls through to the
		// file-does-not-exist message.
		if(f.exists() && f.isFile()) {
			IOSSupportService svc= ServiceFactory.createService(IOSSupportService.class);
			svc.openFile(f.getPath());
			return;
		}
		DialogAssistant.openInfomation("文件不存在，无法打开文件。");
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
