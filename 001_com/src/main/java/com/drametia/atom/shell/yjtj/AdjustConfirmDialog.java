/*
 * Shows the given message in a dialog titled 确认提示 (confirmation prompt) whose button bar offers
 * two choices: 保存后调价 (save, then adjust prices), which is the default, and 调价 (adjust prices).
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.basic.ui.util.CommonMessageDialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class AdjustConfirmDialog extends CommonMessageDialog {
	public AdjustConfirmDialog(Shell parent, String message) {
		super(parent, "确认提示", 5, message);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, 0, "保存后调价", true);
		createButton(parent, 1, "调价", false);
	}

}
