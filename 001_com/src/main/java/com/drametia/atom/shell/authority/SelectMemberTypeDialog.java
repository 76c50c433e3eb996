/*
 * Offers a choice between a standard and a bid edition as two large image buttons. Pressing either
 * records the choice in tbVer and closes the dialog through okPressed, and callers read the choice
 * with isTbVer once the dialog returns.
 */
package com.drametia.atom.shell.authority;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.mole.resourcemanager.define.ShareIcons;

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
import org.eclipse.swt.widgets.Shell;

public class SelectMemberTypeDialog extends CommonDialog {

	private Button memG3;

	private Button memTB;
	
	private boolean tbVer = false;

	public SelectMemberTypeDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		createMain(container);
		return container;
	}

	private void createMain(Composite parent) {

		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = DPIScaleUtils.decideSize(10);
		layout.marginHeight = DPIScaleUtils.decideSize(10);
		layout.verticalSpacing = DPIScaleUtils.decideSize(10);
		layout.marginTop = DPIScaleUtils.decideSize(10);
		parent.setLayout(layout);

		Group group = new Group(parent, SWT.NONE);
		// 选择要使用的版本
		group.setText("请选择要使用的版本");
		group.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout layout2 = new GridLayout(1, false);
		layout2.marginWidth = DPIScaleUtils.decideSize(40);
		layout2.marginHeight = DPIScaleUtils.decideSize(15);
		layout2.verticalSpacing = DPIScaleUtils.decideSize(20);
		layout2.horizontalSpacing = DPIScaleUtils.decideSize(40);
		group.setLayout(layout2);

		// This single GridData object is set on both buttons, so a change to it affects both; its
		// heightHint is scaled for DPI.
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.heightHint = DPIScaleUtils.decideSize(40);
		memG3 = new Button(group, SWT.LEFT);
		memG3.setLayoutData(layoutData);
		memG3.setText("       标准版         ");
		memG3.setImage(ShareIcons.getIcons("G3会员32.png"));

		memTB = new Button(group, SWT.LEFT);
		memTB.setLayoutData(layoutData);
		memTB.setText("       投标版         ");
		memTB.setImage(ShareIcons.getIcons("投标会员32.png"));

		addListenerToButton();
	}

	private void addListenerToButton() {
		memG3.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each button sets tbVer before okPressed, so the value is in place by the time
				// the dialog closes.
				tbVer = false;
				okPressed();
			}
		});

		memTB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tbVer = true;
				okPressed();
			}
		});
	}

	protected void configureShell(Shell newShell) {
		newShell.setText("当前会员可使用多种版本");
		super.configureShell(newShell);
	}

	@Override
	protected Point getInitialSize() {
		// A fixed size in pixels, not passed through DPIScaleUtils as the layout margins are.
		return new Point(400, 260);
	}
	/**
	 * With no button bar, the only ways out are the two choice buttons or closing the window,
	 * which leaves tbVer false.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		//创建一个空按钮条，防止默认创建OK和Cancel按钮
	}
	/**
	 * False unless the bid-edition button was pressed.
	 */
	public boolean isTbVer() {
		return tbVer;
	}
}
