/*
 * Undo command for the workbench window: it first ends any cell editing in the grid, then reverts
 * the latest command through the shared command history singleton.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.grid.ColumnGenerator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class UndoAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * The two steps run in this order, so editing is closed before the history changes.
	 */
	@Override
	public void run(IAction action) {
		// 退出编辑模式
		ColumnGenerator.cancelEdit();
		// 撤销上一步命令
		CommandHistoryManager.getInstance().undo();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
