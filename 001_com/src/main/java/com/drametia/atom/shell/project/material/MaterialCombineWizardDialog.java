/*
 * Wizard dialog that adds a material check button, renames Finish to combine and Cancel to close,
 * and sends the check button to MaterialCombineWizard. It also keeps any button from being the
 * default.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.basic.ui.dilaog.CommonWizardDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class MaterialCombineWizardDialog extends CommonWizardDialog {
	public MaterialCombineWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	/**
	 * Update the button enablement state.
	 */
	public void updateButtons() {
		super.updateButtons();

		// The base method makes Next or Finish the default; clearing it stops Enter from starting
		// the combine.
		getShell().setDefaultButton(null);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before super adds the standard buttons, so the check button comes first in the
		// bar.
		createButton(parent, IDialogConstants.CLIENT_ID + 1, "检查材料",
				false);
		super.createButtonsForButtonBar(parent);
		Button button = getButton(IDialogConstants.FINISH_ID);
		if (button != null) {
			button.setText("合并");
		}
		button = getButton(IDialogConstants.CANCEL_ID);
		if (button != null) {
			button.setText("关闭");
		}
	}
	
	protected void buttonPressed(int buttonId) {
		// The check runs only for a MaterialCombineWizard; for other wizards the button does
		// nothing.
		if (buttonId == IDialogConstants.CLIENT_ID + 1) {
			if(getWizard() instanceof MaterialCombineWizard){
				((MaterialCombineWizard)getWizard()).performCheckMate();
			}
		} else {
			super.buttonPressed(buttonId);
		}

	}
	
}
