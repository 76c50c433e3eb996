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
		// super.updateButtons() may set a default button; clearing it afterwards means Enter
		// triggers none of the bar's buttons.
		getShell().setDefaultButton(null);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before super's buttons, so it comes first in the bar. 1025 is above
		// IDialogConstants.CLIENT_ID (1024), so it can't clash with standard IDs.
		createButton(
				parent,
				IDialogConstants.CLIENT_ID + 1,
				"检查定额",
				false);
		super.createButtonsForButtonBar(parent);
		// 1 and 16 are CANCEL_ID and FINISH_ID. Relabel them only after super has created them.
		Button btn = getButton(1);
		if(null!=btn) {
			btn.setText("关闭");
		}
		btn = getButton(16);
		if(btn!=null) {
			btn.setText("合并");
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
	    // Handled here and not passed to super.
	    if(buttonId==IDialogConstants.CLIENT_ID + 1) {
	    	if(getWizard() instanceof QuotaCombineWizard){
	    		((QuotaCombineWizard)getWizard()).performCheckQuota();
	    	}
	    }else{
	    	super.buttonPressed(buttonId);
	    }
	}
}
