/*
 * Lets the user choose which listing groups a resort covers, using two check boxes that both start
 * checked and a warning label. Each box's selection listener copies its state into a field. The
 * caller reads isIncludeGrpListing and isIncludeStepCost after open returns OK. A box the user
 * never touches leaves its field at the true default.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ResortListingDialog extends CommonDialog {

	/**
	 * Both flags start true to match the initial check state set in createDialogArea. If either
	 * one differed, an untouched box would report the wrong choice.
	 */
	private boolean includeGrpListing = true;
	private boolean includeStepCost = true;

	public boolean isIncludeGrpListing() {
		return includeGrpListing;
	}

	public boolean isIncludeStepCost() {
		return includeStepCost;
	}

	public ResortListingDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("重新排序设置");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainContainer = (Composite) super.createDialogArea(parent);
		mainContainer.setLayout(new GridLayout());

		Group group = new Group(mainContainer, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group.setText("设置范围");
		// With two columns, the check boxes sit side by side and the warning label moves to the
		// second row.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 8;
		group.setLayout(layout);

		final Button grpListingButton = new Button(group, SWT.CHECK);
		grpListingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				includeGrpListing = grpListingButton.getSelection();
			}
		});
		// Setting the selection in code does not fire the SWT selection listener, which is why the
		// field default has to agree with it.
		grpListingButton.setSelection(true);
		grpListingButton.setText("分部分项清单");
		grpListingButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		final Button stepCostButton = new Button(group, SWT.CHECK);
		stepCostButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				includeStepCost = stepCostButton.getSelection();
			}
		});
		stepCostButton.setSelection(true);

		stepCostButton.setText("措施项目清单");
		stepCostButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblTtt = new Label(group, SWT.NONE);
		// The warning text is drawn in blue.
		lblTtt.setForeground(ResourceManager.getColor(0, 0, 255));
		lblTtt.setText("重新排序操作不可恢复！");
		lblTtt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return mainContainer;
	}

	@Override
	protected Point getInitialSize() {
		// Gives the dialog a fixed 460 by 160 pixel starting size instead of the computed size.
		return new Point(460, 160);
	}
}
