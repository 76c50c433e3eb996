/*
 * Opens the grid grouping configuration dialog for the tree viewer that a provider supplies, under
 * a scheme name. Both values can be replaced through the setters and are read only when run is
 * called, so the dialog uses the latest ones.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.basic.ui.action.HAction;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;

import org.eclipse.swt.widgets.Display;

/**
 * 费用表表格的分组分录等设置
 *
 */
public class CostTabGridSettingAction extends HAction {
	private IGridTreeViewerProvider gridTreeProvider;
	private String schemeName;// 	IGridTreeViewerProvider的标识


	public CostTabGridSettingAction(IGridTreeViewerProvider gridTreeProvider, String schemeName) {
		super();
		this.gridTreeProvider = gridTreeProvider;
		this.schemeName = schemeName;
	}

	/**
	 * @param gridTreeProvider the gridTreeProvider to set
	 */
	public void setGridTreeProvider(IGridTreeViewerProvider gridTreeProvider) {
		this.gridTreeProvider = gridTreeProvider;
	}

	/**
	 * @param schemeName the schemeName to set
	 */
	public void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
	}

	@Override
	public void run() {
		// The viewer is fetched from the provider at click time rather than at construction;
		// Display.getCurrent is null off the UI thread, so run must be called on it.
		GridGroupConfigDialog dialog = new GridGroupConfigDialog(Display.getCurrent().getActiveShell(), gridTreeProvider.getGridTreeViewer(),
				schemeName);
		dialog.open();
	}
}
