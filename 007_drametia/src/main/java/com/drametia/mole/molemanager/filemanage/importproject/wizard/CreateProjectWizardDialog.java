/*
 * Wizard dialog that is application-modal with standard dialog trim, can be resized, and labels
 * its Finish button with the text given to the constructor.
 */
package com.drametia.mole.molemanager.filemanage.importproject.wizard;

import com.drametia.basic.ui.dilaog.CommonWizardDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 可设置完成按钮文字的向导对话框
 */
public class CreateProjectWizardDialog extends CommonWizardDialog {

    private String finishText;

    public CreateProjectWizardDialog(Shell parentShell, IWizard newWizard, String finishTtext) {
        super(parentShell, newWizard);
        finishText = finishTtext;
    }

    @Override
    public int getShellStyle() {
        return SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The label is set only after super has created the buttons, because getButton finds the
        // Finish button only once it exists; SWT rejects a null text here.
        getButton(IDialogConstants.FINISH_ID).setText(finishText);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

}
