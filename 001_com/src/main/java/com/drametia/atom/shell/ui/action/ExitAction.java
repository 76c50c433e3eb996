/*
 * Workbench action that quits the application by running the standard quit action created for its
 * window.
 */
package com.drametia.atom.shell.ui.action;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.actions.ActionFactory;

/**
 * 退出系统 action
 * 
 * 
 */
public class ExitAction implements IWorkbenchWindowActionDelegate
{
	public static final String ID = "com.drametia.atom.shell.exitAction";
	/**
	 * Null until init runs, so run depends on init having been called first.
	 */
	private  ActionFactory.IWorkbenchAction quitAction;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose(){}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window)
	{
		 // ActionFactory.QUIT builds the workbench's own quit action, bound to this window.
		 quitAction = ActionFactory.QUIT.create(window);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action)
	{
		// Delegates to the standard quit action, which closes the workbench.
		quitAction.run();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection){}

}
