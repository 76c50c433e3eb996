/*
 * Redoes the next command in the shared command history, first cancelling any grid edit in
 * progress.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.grid.ColumnGenerator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 重做
 */
public class RedoAction implements IWorkbenchWindowActionDelegate {
	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void run(IAction action) {
		// The edit is cancelled before the redo so an open cell editor is not left on data the
		// redo changes.
		ColumnGenerator.cancelEdit();
		CommandHistoryManager.getInstance().redo();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
