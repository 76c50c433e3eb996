/*
 * Adapts the shared wizard dialog for the quota-combine wizard. It adds an extra check button
 * ahead of the standard ones and relabels Cancel and Finish as close and combine. Presses of the
 * extra button go to the wizard's check action, and all other buttons go to the base dialog.
 */
package com.drametia.atom.shell.quota.combine;

import com.drametia.basic.ui.dilaog.CommonWizardDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class QuotaCombineWizardDialog extends CommonWizardDialog {
    
	public QuotaCombineWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
	@Override
	public void updateButtons() {
		super.updateButtons();
		// Clearing the default button after each update keeps Enter from firing Finish or Next
		// while the user types, for example in the page's search box.
		getShell().setDefaultButton(null);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before super's buttons, so it comes first in the bar.
		createButton(
				parent,
				IDialogConstants.CLIENT_ID + 1,
				"检查定额",
				false);
		super.createButtonsForButtonBar(parent);
		// Relabel them only after super has created them.
		Button btn = getButton(IDialogConstants.CANCEL_ID);
		if(null!=btn) {
			btn.setText("关闭");
		}
		btn = getButton(IDialogConstants.FINISH_ID);
		if(btn!=null) {
			btn.setText("合并");
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
	    // CLIENT_ID + 1 must match the id given to the extra button above. When the wizard is not
	    // a QuotaCombineWizard, pressing that button does nothing.
	    if(buttonId==IDialogConstants.CLIENT_ID + 1) {
	    	if(getWizard() instanceof QuotaCombineWizard){
	    		((QuotaCombineWizard)getWizard()).performCheckQuota();
	    	}
	    }else{
	    	super.buttonPressed(buttonId);
	    }
	}
}
