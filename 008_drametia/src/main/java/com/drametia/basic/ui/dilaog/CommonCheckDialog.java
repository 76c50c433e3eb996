/*
 * Shows a question dialog with confirm and cancel buttons and one check box beneath the message.
 * The check box state is copied into a field whenever it changes, so it can still be read after
 * the dialog has closed and its widgets are gone.
 */
package com.drametia.basic.ui.dilaog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 带复选框（如“不再提示”）的确认框。{@link #open()} 返回 0（确定）或 1（取消），关闭时为 -1；
 * 复选框的状态由 {@link #isChkResult()} 取得。
 */
public class CommonCheckDialog extends MessageDialog {

	/** 复选框文字 */
	private final String checkText;

	/** 复选框是否选中 */
	private boolean chkResult;

	/**
	 * @param parentShell 父窗口
	 * @param title       标题
	 * @param message     信息
	 * @param checkText   复选框文字
	 */
	public CommonCheckDialog(Shell parentShell, String title, String message, String checkText) {
		// Default button index 0 is the confirm button, so pressing Enter confirms.
		super(parentShell, title, null, message, QUESTION, 0, "确定", "取消");
		this.checkText = checkText;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		final Button check = new Button(parent, SWT.CHECK);
		// A null text shows an empty label.
		check.setText(checkText == null ? "" : checkText);
		// chkResult starts false, so the box is unchecked when the dialog first opens.
		check.setSelection(chkResult);
		check.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				chkResult = check.getSelection();
			}
		});
		return check;
	}

	/**
	 * @return 复选框是否选中
	 */
	public boolean isChkResult() {
		return chkResult;
	}
}
