/*
 * Toggles the lock state of columns for the current cell selection. The grid viewer, column list
 * and data viewers come from the control's column generator and go into a ColumnLocknUnlock, which
 * then gets the grid's selected cells.
 */
package com.drametia.atom.shell.quotaconv.content.action;

import com.drametia.atom.shell.quotaconv.content.IContentTableProvider;
import com.drametia.atom.shell.ui.grid.ColumnLocknUnlock;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;

public class LockOrUnLockColumnAction extends ContentTabAction {

	public LockOrUnLockColumnAction(IContentTableProvider contentTableProvider) {
		super(contentTableProvider);
	}

	@Override
	public void run() {
		this.doColumnLocknUnlock();
	}
	
	@Override
	public String getText() {
		return "锁定/解锁列";
	}
	
	private void doColumnLocknUnlock() {
		BaseGridComposite control = this.contentTableProvider.getControl();
		ColumnGenerator columnGenerator = control.getColumnGenerator();
		
		// A fresh ColumnLocknUnlock is built on each run, so it sees the column list as it is now.
		ColumnLocknUnlock columnLocknUnlock = new ColumnLocknUnlock(control.getGridTreeViewer(), columnGenerator.getColumnList(), columnGenerator.getDataViewers());
		columnLocknUnlock.locknUnlockColumn(control.getGrid().getCellSelection());
	}

}
