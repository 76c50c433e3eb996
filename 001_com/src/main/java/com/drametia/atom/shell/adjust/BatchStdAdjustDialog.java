/*
 * Opens a modal, resizable dialog with one tab for each specification code in mapModels. Each tab
 * wraps that code's quotas from mapQuotas in a StdQuotaWrapperList and shows them in a
 * BatchStdAdjustComposite alongside the code's adjustment models. All tabs share the same
 * ListingGridComposite. Each tab item also keeps the code and its wrapper list as data under the
 * two key constants, and the button bar holds only a close button.
 */
package com.drametia.atom.shell.adjust;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.List;
import java.util.Map;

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

public class BatchStdAdjustDialog extends CommonDialog {

	/**
	 * Keys under which each tab item stores its specification code and its quota wrapper list.
	 */
	private static final String SPEC_CODE = "SpecCode";
	private static final String QUOTA_WRAPPER_LIST = "QuotaWrapperList";

	/**
	 * Quotas grouped by specification code, looked up with the same keys that mapModels supplies.
	 */
	private Map<String, List<Quota>> mapQuotas;
	
	// 按规范存放汇总表
	Map<String, List<StdAdjustDataModel>> mapModels; // 按规范放置其对应的所有模型

	private CTabFolder tabFolder;
	
	private ListingGridComposite listingGridComposite;
	
	public BatchStdAdjustDialog(Shell shell, 
			Map<String, List<Quota>> mapQuotas, 
			Map<String, List<StdAdjustDataModel>> mapModels,
			ListingGridComposite listingGridComposite) {
		super(shell);
		this.setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE
				 | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL );
		this.mapQuotas = mapQuotas; 
		this.mapModels = mapModels;
		this.listingGridComposite = listingGridComposite;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout glComposite = new GridLayout();
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		createTabFolder(composite);
		return composite;
	}

	private void createTabFolder(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND); // 设置颜色提高辨识度。
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Tabs appear in the iteration order of mapModels, one tab per entry.
		for(Map.Entry<String, List<StdAdjustDataModel>> entry : this.mapModels.entrySet()) {
			createTabItem(entry);
		}
		tabFolder.setSelection(0);
	}

	private void createTabItem(Map.Entry<String, List<StdAdjustDataModel>> entry) {
		StdQuotaWrapperList quotaWrapperList = this.initQuotaWrapperList(entry.getKey());

		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		// The tab caption is the quota database name for the code, while the raw code goes into
		// the item's data.
		tabItem.setText(QuotaDefSingleton.getQuotaDBName(entry.getKey()));
		tabItem.setData(SPEC_CODE, entry.getKey());
		tabItem.setData(QUOTA_WRAPPER_LIST, quotaWrapperList);
		BatchStdAdjustComposite batchStdAdjustComposite = new BatchStdAdjustComposite(tabFolder, entry.getValue()
				, quotaWrapperList);
		// Each tab panel receives the listing grid before it is shown, and its adjust button
		// depends on having it.
		batchStdAdjustComposite.setListingGridComposite(listingGridComposite);
		tabItem.setControl(batchStdAdjustComposite);
	}
	
	private StdQuotaWrapperList initQuotaWrapperList(String specCode) {
		
			List<Quota> lstQuotas = mapQuotas.get(specCode);
			StdQuotaWrapperList quotaWrapperList = new StdQuotaWrapperList(specCode);
			quotaWrapperList.addQuotaWrappers(lstQuotas);

		return quotaWrapperList;

	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The JFace dialog's GridLayout for the button bar is reused, and createButton adds a
		// column for the single close button.
		GridLayout glParent = (GridLayout) parent.getLayout();
		glParent.marginWidth = 5;
		glParent.marginHeight = 5;
		glParent.horizontalSpacing = 5;
		// Only CANCEL_ID is offered, so closing yields the cancel return code, and the ampersand
		// makes C the button's mnemonic.
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭(&C)", false);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("批量肯定型换算");

	}

	@Override
	protected Point getInitialSize() {
		// A fixed starting size of 900 by 550 pixels; the shell can still be resized and
		// maximized.
		return new Point(900, 550);
	}
}
