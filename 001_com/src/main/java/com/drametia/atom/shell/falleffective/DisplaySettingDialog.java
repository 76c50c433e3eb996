/*
 * Read-only dialog that shows fall-effect settings with one tab per QuotaWrapperList, each holding
 * a DisplaySettingComposite built without removal. Tabs are created in list order, titled with the
 * quota database name for the list's spec code, and store that spec code as tab data. The first
 * tab is selected, and the only button closes the dialog.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DisplaySettingDialog extends CommonDialog{
	/**
	 * One entry per spec code; the list order fixes the tab order.
	 */
	private List<QuotaWrapperList> lstQuotaWrapperLists;
	
	private CTabFolder tabFolder;

	public DisplaySettingDialog(Shell shell, List<QuotaWrapperList> quotaWrapperLists) {
		super(shell);
		lstQuotaWrapperLists = quotaWrapperLists;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		GridLayout glComposite = new GridLayout();
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		
		createTabFolder(composite);
		return composite;
	}
	
	private void createTabFolder(Composite parent){
		tabFolder = new CTabFolder(parent, SWT.NONE);
		tabFolder.setSimple(false);
		// A non-simple folder with this background marks which tab is active.
		tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (QuotaWrapperList quotaWrapperList : lstQuotaWrapperLists) {
			createTabItem(quotaWrapperList);
		}
		
		// 默认选中第一个tab
		tabFolder.setSelection(0);
	}
	// 创建tab
	private void createTabItem(QuotaWrapperList quotaWrapperList){
		String specCode = quotaWrapperList.getSpecCode();
		List<QuotaWrapper> lstQuotaWrappers = quotaWrapperList.getQuotaWrappers();
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		// The visible title is the quota database name, while the raw spec code is kept as tab
		// data for lookup.
		tabItem.setText(QuotaDefSingleton.getQuotaDBName(specCode));
		tabItem.setData(specCode);
		
		// Passing false means no filter is added and double clicks remove nothing, so the tab is
		// view-only.
		DisplaySettingComposite settingComposite = new DisplaySettingComposite(tabFolder, lstQuotaWrappers,false);
		tabItem.setControl(settingComposite);		
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Relies on the JFace button bar using GridLayout, with its margins set before the button
		// is created.
		GridLayout glParent = (GridLayout)parent.getLayout();
		glParent.marginWidth = 5;
		glParent.marginHeight = 5;
		// Only a cancel-id button is created, so closing always returns CANCEL and nothing is
		// applied.
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭(&C)", false);
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("查看降效设置");
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(700, 450);
	}
}
