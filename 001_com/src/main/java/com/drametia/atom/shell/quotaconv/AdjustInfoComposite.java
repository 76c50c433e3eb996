/*
 * Adjustment info panel for a quota that adds a toolbar button to open a detail dialog of quota
 * conversions, and keeps that dialog in step with the panel's quota.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;
import com.drametia.atom.shell.util.inf.IQuotaRelativeComposite;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 换算信息面板
 *
 */
public class AdjustInfoComposite extends ConvertListComposite implements IQuotaRelativeComposite,IQuotaConvertRelativeComposite{
	/**
	 * Null until the button is first pressed; after that every refreshData pushes the current
	 * quota into it.
	 */
	private QuotaConvertListDialog quotaConvertListDialog;
	
	public AdjustInfoComposite(Composite parent) {
		super(parent);
		// Column 0 is widened to 210 after the superclass has built the grid; a missing column is
		// skipped.
		GridColumn column = grid.getColumn(0);
		if(column!=null){
			column.setWidth(210);
		}
	}
	
	@Override
	public ToolBar createBottomPart(Composite parent) {
		ToolBar toolBar = super.createToolBar(parent, true);
		ToolItem tiOpenList = new ToolItem(toolBar,SWT.NONE);
		tiOpenList.setImage(ShareIcons.getIcons("编辑.png"));
		tiOpenList.setToolTipText("显示明细");
		tiOpenList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openQuotaConvertListDialog();//打开换算定额明细面板
			}
		});
		return toolBar;
	}
	
	@Override
	public void refreshData() {
		super.refreshData();
		if(quotaConvertListDialog!=null){
			quotaConvertListDialog.setQuota(getQuota());
			quotaConvertListDialog.refreshDatas();//打开换算定额明细对话框时，同时自动刷新其中的换算定额明细列表
		}
	}

	private void openQuotaConvertListDialog() {
		// The instance comes from getInstance with this panel passed in, and is kept so that later
		// refreshes can reach it.
		quotaConvertListDialog = QuotaConvertListDialog.getInstance(getQuota(),this);
		quotaConvertListDialog.open();
	}
}
