/*
 * Shows a small settings dialog with one checkbox, "auto-generate listing sequence code", ticked
 * by default. Its state is passed to CopyNPasteHandler only when OK is pressed; cancelling leaves
 * the handler setting unchanged.
 */
package com.drametia.atom.shell.ui.copynpaste;

import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PasteOptionsDialog extends CommonDialog {
	private Button reGenSubCode;

	public PasteOptionsDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);
		reGenSubCode=new Button(container, SWT.CHECK);
		reGenSubCode.setSelection(true);
		reGenSubCode.setText("自动生成清单顺序码");
		GridData data=new GridData(SWT.BEGINNING, SWT.CENTER, true, true);
		reGenSubCode.setLayoutData(data);
		return container;
	}
	@Override
	protected void okPressed() {
		// The checkbox is read before super.okPressed, because that call may close the dialog and
		// dispose the button.
		CopyNPasteHandler.setReGenListingSubCodep(reGenSubCode.getSelection());
		super.okPressed();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(250, 120);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("粘贴设置");
	}
}
