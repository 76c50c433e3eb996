/*
 * Modal dialog that asks which fee-rate settings to apply, using three checkboxes whose labels and
 * visibility come from FeeRateCompositeCtrl. On OK the three selections are passed to the
 * controller's applyItem before the dialog closes; Cancel applies nothing.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class FeeRateApplyDialog extends CommonDialog {

	private FeeRateCompositeCtrl compositeCtrl;

	// 应用到全部规费项目
	private Button applySpec;
	// 应用到当前规费项目定额
	private Button applyQuota;
	// 应用到当前规费项目费率
	private Button applyRate;

	protected FeeRateApplyDialog(Shell parentShell, FeeRateCompositeCtrl compositeCtrl) {
		super(parentShell);
		this.setShellStyle(SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM);
		this.compositeCtrl = compositeCtrl;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		
		Group gp = new Group(container, SWT.NONE);
		gp.setText("取费设置选项");
		gp.setLayoutData(new GridData(GridData.FILL_BOTH));
		gp.setLayout(layout);
		
		// The controller's arrays are read by fixed index. texts needs at least three entries and
		// toShow at least two: toShow[1] governs the all-listings box and toShow[0] the quota box.
		String[] texts = compositeCtrl.getButtonTextArray();
		boolean[] toShow = compositeCtrl.getVisibeArray();
		
		// 是否能应用到全部规费项目
		boolean specVisible = toShow[1];

		applySpec = new Button(gp, SWT.CHECK);
		applySpec.setText(texts[0]);
		applyQuota = new Button(gp, SWT.CHECK);
		applyQuota.setText(texts[1]);
		applyRate = new Button(gp, SWT.CHECK);
		applyRate.setText(texts[2]);
		// The rate box stays visible in every case. A hidden box keeps its default unchecked
		// state, so it reports false when OK is pressed.
		applyQuota.setVisible(toShow[0]);
		applySpec.setVisible(specVisible);
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(300, 190);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("应用取费设置");
	}

	@Override
	protected void okPressed() {
		// The selections are read before super.okPressed closes the dialog, because the buttons
		// are disposed afterwards.
		compositeCtrl.applyItem(applySpec.getSelection(), applyQuota.getSelection(), applyRate.getSelection());
		super.okPressed();
	}

}
