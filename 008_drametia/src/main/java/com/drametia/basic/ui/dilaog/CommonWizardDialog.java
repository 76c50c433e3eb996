/*
 * A wizard dialog whose back, next, finish and cancel buttons carry Chinese labels with mnemonics.
 * It also makes getButton public so that code outside the dialog can reach the buttons.
 */
package com.drametia.basic.ui.dilaog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 中文按钮的向导对话框；向导页可经 {@link #getButton(int)} 取得对话框的按钮。
 */
public class CommonWizardDialog extends WizardDialog {

	public CommonWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The standard buttons must exist before they can be relabelled, so super runs first.
		super.createButtonsForButtonBar(parent);
		setLabel(IDialogConstants.BACK_ID, "< 上一步(&B)");
		setLabel(IDialogConstants.NEXT_ID, "下一步(&N) >");
		setLabel(IDialogConstants.FINISH_ID, "完成(&F)");
		setLabel(IDialogConstants.CANCEL_ID, "取消");
	}

	private void setLabel(int id, String label) {
		Button button = getButton(id);
		// A button the wizard does not create stays null and is skipped.
		if (button != null) {
			button.setText(label);
			// The layout data is recomputed so that the button's width fits the new text.
			setButtonLayoutData(button);
		}
	}

	/**
	 * @param id 按钮 id，如 {@link IDialogConstants#NEXT_ID}
	 * @return 按钮，没有时为 null
	 */
	@Override
	public Button getButton(int id) {
		return super.getButton(id);
	}
}
