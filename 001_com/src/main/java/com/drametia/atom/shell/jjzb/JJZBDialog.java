/*
 * Opens a maximized, application-modal dialog titled for economic-indicator export, holding one
 * JJZBBookComposite bound to the given cost item.
 */
package com.drametia.atom.shell.jjzb;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class JJZBDialog extends CommonDialog {

	private CostItem belongItem;

	public JJZBDialog(Shell parentShell,CostItem belongItem) {
		super(parentShell);
		setShellStyle(SWT.MAX | SWT.RESIZE
				| SWT.APPLICATION_MODAL);
		this.belongItem = belongItem;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导出经济指标");
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves the dialog with no OK or Cancel buttons; it is closed from the
		// window frame.
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		JJZBBookComposite bookComposite = new JJZBBookComposite(cmpContainer, SWT.NONE);
		bookComposite.refreshMenuStatus();
		// Runs after refreshMenuStatus and loads the first template for belongItem.
		bookComposite.doResetJJZB(belongItem);
		return cmpContainer;
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		getShell().setMaximized(true);
	}

}
