/*
 * Confirmation message dialog for fee rate batch setting; it passes a fixed confirmation title and
 * the given message to the common dialog.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.basic.ui.util.CommonMessageDialog;

import org.eclipse.swt.widgets.Shell;

public class SetFeeRateMessageDialog extends CommonMessageDialog {

	public SetFeeRateMessageDialog(Shell parent, String message) {
		super(parent, "确认提示", 6, message);
	}

}
