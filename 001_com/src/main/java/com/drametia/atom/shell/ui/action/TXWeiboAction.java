/*
 * Workbench window action that opens a fixed web address when run; it keeps no state, so every
 * lifecycle method except run is empty.
 */
package com.drametia.atom.shell.ui.action;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class TXWeiboAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		// The address goes to the operating system's default handler through Program.launch, so no
		// browser widget is created here.
		Program.launch("http://t.qq.com/vendoraccount2012/");
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
