/*
 * Shows a checkable grid of SpecListing rows inside SpeclistingTotalTabApplyDialog and adds Apply
 * and Cancel buttons, created through that dialog, to the grid's bottom part. Apply runs
 * doApplyAction, which checks the selected grid items and asks for confirmation. It then gives
 * each selected SpecListing its own FlatCostTab filled from the dialog's costTab, and closes the
 * dialog with OK only if that went through. Cancel closes the dialog through cancelPressed.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.CommonDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

class SpecListingSelectGridComposite  extends CheckGridComposite { 
	private static final int APPLY_ID=256;// 应用按钮的ID

	/**
	 * Owner dialog: it supplies the costTab that is copied, creates both buttons and is closed by
	 * them.
	 */
	final SpeclistingTotalTabApplyDialog dialog;
	SpecListingSelectGridComposite(SpeclistingTotalTabApplyDialog dialog,Composite parent, int style, String schemaName) {
		super(parent, style, schemaName);
		this.dialog = dialog;
	}

	@Override
	public void setDataViewer() {
		columnGenerator.registDataViewer(SpecListing.class, new CommonDataViewer());
	}
	
	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite cmpContainer = super.createBottomPart(parent);
		GridLayout gdly = (GridLayout) cmpContainer.getLayout();
		// Each of the two buttons added below takes one column of the inherited GridLayout, so the
		// count grows by two to keep them on the same row instead of wrapping.
		gdly.numColumns += 2;
		createGridToolButton(cmpContainer);
		return cmpContainer;
	}
	private void createGridToolButton(Composite parent) {
		Button btnApply = dialog.createButton(parent, APPLY_ID, "应用", false);
		btnApply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only a completed apply closes the dialog with OK; an empty selection or a
				// declined confirmation leaves it open for another try.
				if(doApplyAction()){
					dialog.okPressed();
				}
			}
		});
		// Right alignment with horizontal grab pushes Apply, and Cancel after it, to the right
		// edge of the row.
		btnApply.setLayoutData(new GridData(SWT.RIGHT,
				SWT.CENTER, true, false));
		Button btnCancel = dialog.createButton(parent,
				IDialogConstants.CANCEL_ID, "取消", false);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCancelAction();
			}
		});
		btnCancel
				.setLayoutData(new GridData());
	}

	/**
	 * Returns false when nothing is selected or the user declines the confirmation, and true once
	 * every selected item has been handled.
	 */
	final boolean doApplyAction(){
		List<GridItem> selectionGridItem = getSelectionGridItems();
		if(CollectionUtil.isEmpty(selectionGridItem)){
			DialogAssistant.openInfomation("请选择需要应用的分部工程");
			return false;
		}
		if(!DialogAssistant.openConfirm("确定要将造价汇总表应用到选择分部工程？")){
			return false;
		}
		
		/**
		 * 问题，多个分部工程，如果不单独复制，则保存的是同一份内存
		 * 造价汇总表应用
		 */
		for (GridItem gi : selectionGridItem) {
			Object data = gi.getData();
			if(data instanceof SpecListing){
				// A new FlatCostTab per item, filled by assign from the dialog's costTab, gives
				// each SpecListing its own object rather than one shared instance.
				FlatCostTab newCostTab = new FlatCostTab();
				newCostTab.assign(dialog.costTab);
				try {
					IAudit audit = newCostTab.getAudit();
					if(audit!=null){
						// The audit is cloned too, so the copies do not share one audit object; if
						// cloning throws, the trace is printed and this copy keeps whatever audit
						// assign gave it.
						IAudit clone = audit.clone();
						newCostTab.setAudit(clone);
					}
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				CostTabAssistant.applySpecListing( (SpecListing)data, newCostTab, false);
			}
		}

		Notifier.notifyInfo(ShellUtils.getActiveShell(), String.format("造价汇总表已成功应用到%d个分部工程", selectionGridItem.size()));
		return true;
	}
	final void doCancelAction(){
		dialog.cancelPressed();
	}
}
