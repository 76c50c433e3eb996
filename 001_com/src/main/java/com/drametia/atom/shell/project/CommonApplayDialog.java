/*
 * Wraps a CommonApplyComposite in a dialog so the user can pick the cost items that the setting
 * named by title is applied to. Pressing Enter in the tree and the 应用 button both end in
 * okPressed. okPressed stores the checked items and closes the dialog only after a non-empty
 * selection is confirmed. Callers then read getSelectCostItems.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 统一应用
 */
public class CommonApplayDialog extends CommonDialog {

	private SpecListing specListing;
	private List<CostItem> selectCostItems;
	private CommonApplyComposite applyComposite;
	private Point point;
	
	private String title;

	public CommonApplayDialog(Shell parentShell, SpecListing specListing, String title) {
		super(parentShell);
		this.specListing = specListing;
		this.title = title;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// apply is routed to okPressed, so Enter in the tree goes through the same check and
		// confirmation as the 应用 button.
		applyComposite = new CommonApplyComposite(composite,SWT.NONE,specListing) {
			@Override
			protected void apply() {
				okPressed();
			}
		};
		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("统一" + title);
		super.configureShell(newShell);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 450);
	}

	@Override
	protected void okPressed() {
		// Re-read on every attempt, and still null if okPressed has never run.
		selectCostItems = applyComposite.getCheckedCostItems();
		if(CollectionUtil.isEmpty(selectCostItems)){
			openInformation("请勾选需要应用" + title + "对象");
			return;
		}
		// Declining the confirmation keeps the dialog open with the checks unchanged.
		if(!openConfirm("确定要将" + title + "应用到勾选对象？")) return;
		super.okPressed();
	}

	public List<CostItem> getSelectCostItems() {
		return selectCostItems;
	}

	/**
	 * Must be set before the dialog opens; when it is null, the default placement is used.
	 */
	public void setPoint(Point point) {
		this.point = point;
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		if(point == null){
			return super.getInitialLocation(initialSize);
		}
		return point;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "应用", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}
}
