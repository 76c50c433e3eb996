/*
 * Context-menu action that opens a GridGroupConfigDialog for the provider's grid, passing that
 * grid's shell, tree viewer and scheme name.
 */
package com.drametia.atom.shell.quotaconv.content.action;

import com.drametia.atom.shell.quotaconv.content.IContentTableProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;

public class ConfigGridAction extends ContentTabAction {

	public ConfigGridAction(IContentTableProvider contentTableProvider) {
		super(contentTableProvider);
	}

	@Override
	public void run() {
		this.openGridConfigDialog();
	}
	
	@Override
	public String getText() {
		return "表格设置";
	}
	
	/**
	 * The control is fetched from the provider on each run, so the dialog works on whatever grid
	 * the provider holds at click time.
	 */
	private void openGridConfigDialog() {
		BaseGridComposite control = this.contentTableProvider.getControl();
		GridGroupConfigDialog dialog = new GridGroupConfigDialog(control.getShell(), control.getGridTreeViewer(), control.getSchemeName());
		dialog.open();
	}

}
