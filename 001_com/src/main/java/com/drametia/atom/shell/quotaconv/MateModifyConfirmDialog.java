/*
 * Asks the user where a material change should apply and keeps the choice for the caller to read
 * once the dialog closes. The button bar always offers the project range and an exit button. It
 * adds unit-project and current-range buttons depending on the ApplyRange passed in. Any button
 * other than exit maps its id to a range and closes with OK. The optional checkbox only sets
 * applyToBCP, but the second checkbox writes the auto-pop setting through CostItemUtil at once,
 * however the dialog is later closed.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.jface.dialogs.IDialogConstants;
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

/** 修改材料确认对话框
 */
public class MateModifyConfirmDialog extends CommonDialog {
	/**
	 * Custom button ids. setApplyRange maps the project and unit-project ids to ranges, while
	 * ARB_ID_CURRENT leaves applyRange as the caller gave it.
	 */
	private static final int ARB_ID_PROJECT = 1025;
	private static final int ARB_ID_UNITPROJECT = 1026;
	private static final int ARB_ID_CURRENT = 1027;
	/**
	 * Starts as the caller's range and is overwritten only when the project or unit-project button
	 * is pressed.
	 */
	private ApplyRange applyRange;
	private boolean needCheckAppToBCP;
	/**
	 * Changed only by the checkbox listener, and that checkbox exists only when needCheckAppToBCP
	 * is true.
	 */
	private boolean applyToBCP=false;
	private String message;
	
	public MateModifyConfirmDialog(Shell shell, ApplyRange applyRange,String message,boolean needCheckAppToBCP) {
		super(shell);
		// The assert runs only with assertions enabled. Otherwise a null range gets past here and
		// throws in createButtonsForButtonBar at getRangeDescription.
		assert applyRange != null;
		this.applyRange = applyRange;
		this.message=message;
		this.needCheckAppToBCP=needCheckAppToBCP;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		GridLayout glComposite=new GridLayout();
		glComposite.marginWidth=10;
		composite.setLayout(glComposite);
		Label labelMessage=new Label(composite, SWT.WRAP);
		labelMessage.setFont(ResourceManager.getFont("宋体",10,SWT.NORMAL));
		// Doubling each ampersand stops SWT from reading it as a mnemonic marker, so it shows
		// literally. message must not be null.
		labelMessage.setText(message.replace("&", "&&"));
		labelMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		if (needCheckAppToBCP){
			final Button btnCheck=new Button(composite, SWT.CHECK);
			btnCheck.setText("同步修改半成品组成中的材料");
			btnCheck.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					applyToBCP=btnCheck.getSelection();
				}
			});
		}
		// Every toggle writes the auto-pop setting at once, as the inverse of the check state.
		// Unticking turns auto-pop back on, and a later cancel does not undo it.
		final HButton btnOpenAgain=new HButton(composite, SWT.CHECK);
		btnOpenAgain.setText("不再提示，按系统识别的应用范围设置");
		btnOpenAgain.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean selection=btnOpenAgain.getSelection();
				CostItemUtil.setAutoPopMateApply(!selection);
				if (selection){
					openInformation("选择不再自动弹出后，可以在工具栏中的【工程参数设置】中重新开启。");
				}
			}
		});
		Label lblSeparator=new Label(composite, SWT.SEPARATOR|SWT.HORIZONTAL);
		lblSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return composite;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The JFace button bar uses a GridLayout, so the cast holds, and each createButton call
		// widens it by one column.
		GridLayout glParent=(GridLayout)parent.getLayout();
		glParent.makeColumnsEqualWidth=false;
		glParent.marginWidth=7;
		glParent.marginHeight=0;
		glParent.marginTop=5;
		glParent.marginBottom=10;
		glParent.horizontalSpacing=13;
		createButton(parent, ARB_ID_PROJECT, ApplyRange.PROJECT.getRangeDescription(), false);
		// Example: for QUOTA the bar shows project, unit project, current (QUOTA) and exit. For
		// PROJECT it shows only project and exit, because a current button would repeat the
		// project one.
		if (applyRange==ApplyRange.QUOTA
			||applyRange==ApplyRange.LISTING
			||applyRange==ApplyRange.SPECLISTING) {
			createButton(parent, ARB_ID_UNITPROJECT, ApplyRange.UNITPROJECT.getRangeDescription(), false);
		}
		if (applyRange!=ApplyRange.PROJECT)
			createButton(parent, ARB_ID_CURRENT,applyRange.getRangeDescription(), false);
		createButton(parent, IDialogConstants.CANCEL_ID, "退 出(&X)",	false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
			return;
		}
		// Every id but cancel, including ARB_ID_CURRENT, closes with OK.
		setApplyRange(buttonId);
		okPressed();
	}

	/**
	 * ARB_ID_CURRENT matches neither branch, so the range given at construction is kept.
	 */
	private void setApplyRange(int buttonId) {
		if (buttonId==ARB_ID_PROJECT) {
			applyRange=ApplyRange.PROJECT;
		}
		else if (buttonId==ARB_ID_UNITPROJECT) {
			applyRange=ApplyRange.UNITPROJECT;
		}			
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("修改材料");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 160);
	}	

	public ApplyRange getApplyRange(){
		return applyRange;
	}
	public boolean isApplyToBCP(){
		// Reports false whenever the checkbox was not offered.
		return needCheckAppToBCP?applyToBCP:false;
	}
}
