/*
 * Confirms a switch of pricing mode, where message is the name of the target mode and is shown in
 * the prompt. For "模拟清单计价" an extra note line is added. For "定额计价" two checkboxes are added, both
 * checked at first, and their state is copied into fields that callers read through
 * isDoQuotaCombine and isRedoFallEffect. For any other mode both flags stay false.
 */
package com.drametia.atom.shell.survey;

import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SurveySwitchCalcTypeDialog extends CommonDialog {

	private String message;
	
	/**
	 * Set in the constructor to decide whether the checkboxes are built, then overwritten by the
	 * first checkbox's state.
	 */
	private boolean doQuotaCombine;
	
	/**
	 * Stays false unless the checkboxes are created.
	 */
	private boolean redoFallEffect;
	
	private boolean isSListing;
	
	public SurveySwitchCalcTypeDialog(Shell parentShell,String message) {
		super(parentShell);
		this.message = message;
		
		// Both flags are set here because createDialogArea reads them when it builds the dialog.
		doQuotaCombine = "定额计价".equals(message);
		
		isSListing = "模拟清单计价".equals(message);
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(1,false);
		gridLayout.marginTop = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.marginRight = 20;
		gridLayout.marginLeft = 20;
		container.setLayout(gridLayout);
		
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, true, false, 1, 1));
		label.setText(new StringBuilder("确认修改计价模式为：【").append(message).append("】？").toString());
		
		if(isSListing) {
			Label label1 = new Label(container, SWT.NONE);
			label1.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, true, false, 1, 1));
			label1.setText("(注：切换后不可恢复，其他项目费、造价汇总将恢复系统默认)");
		}
		
		if(doQuotaCombine) {
			Button button = new Button(container, SWT.CHECK);
			button.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, true, false, 1, 1));
			button.setSelection(true);
			button.setText("执行相同定额合并...");
			button.setSelection(true);
			
			// Keeps the field in step with the checkbox; if the user never clicks it, the field
			// keeps its initial true.
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					doQuotaCombine = button.getSelection();
				}
			});
			
			Button btnRedoFallEffect = new Button(container, SWT.CHECK);
			btnRedoFallEffect.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, true, false, 1, 1));
			btnRedoFallEffect.setText("重新执行降效");
			btnRedoFallEffect.setSelection(true);
			// Set by hand because the field starts false while the checkbox starts checked.
			this.redoFallEffect = true;
			
			btnRedoFallEffect.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					redoFallEffect = btnRedoFallEffect.getSelection();
				}
			});
		}
		
		return container;
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("修改确认");
	}
	
	protected Point getInitialSize() {
		// Fixed starting size in pixels, 390 wide by 180 high.
		return new Point(390, 180);
	}

	
	/**
	 * Read after the dialog closes; it is false for any mode other than "定额计价".
	 */
	public boolean isDoQuotaCombine() {
		return doQuotaCombine;
	}
	
	public boolean isRedoFallEffect() {
		return redoFallEffect;
	}
}
