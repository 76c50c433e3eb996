/*
 * Message box whose button labels follow its kind, with an optional button bar that lets
 * subclasses put controls before the buttons. The labels come from the static getLabels because
 * they are needed before super runs. Button 0 is always the default.
 */
package com.drametia.basic.ui.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 中文按钮的消息框。按类型给出按钮：询问为“是/否”，带取消的询问为“是/否/取消”，确认为“确定/取消”，其余为“确定”。
 * {@link #open()} 返回按下的按钮序号，关闭时为 -1。
 * <p>
 * 子类可在 {@link #createButtonBar(Composite)} 中返回 {@link #createCustomButtonBar(Composite)}，
 * 并在 {@link #createCustomButtonForButtonBar(Composite)} 中于按钮之前加入控件（先把列数加一）。
 */
public class CommonMessageDialog extends MessageDialog {

	/**
	 * @param parentShell 父窗口
	 * @param title       标题
	 * @param kind        类型，如 {@link MessageDialog#QUESTION}
	 * @param message     信息
	 */
	public CommonMessageDialog(Shell parentShell, String title, int kind, String message) {
		super(parentShell, title, null, message, kind, 0, getLabels(kind));
	}

	private static String[] getLabels(int kind) {
		switch (kind) {
		// Kinds other than the three listed, such as INFORMATION, WARNING or ERROR, get the single
		// "确定" button, which returns 0.
		case QUESTION:
			return new String[] { "是(&Y)", "否(&N)" };
		case QUESTION_WITH_CANCEL:
			return new String[] { "是(&Y)", "否(&N)", "取消" };
		case CONFIRM:
			return new String[] { "确定", "取消" };
		default:
			return new String[] { "确定" };
		}
	}

	/**
	 * 可在按钮之前加入控件的按钮栏
	 * 
	 * @param parent 对话框区域
	 * @return 按钮栏
	 */
	protected Control createCustomButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Zero columns at start: createButton adds one per button, so controls added in
		// createCustomButtonForButtonBar must also raise numColumns.
		GridLayout layout = new GridLayout(0, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		composite.setLayout(layout);
		GridData data = new GridData(SWT.END, SWT.CENTER, false, false);
		// Spans two columns of the parent's grid, so the right-aligned bar sits on a full row of
		// its own.
		data.horizontalSpan = 2;
		composite.setLayoutData(data);
		composite.setFont(parent.getFont());
		// Custom controls are created first, so they appear left of the buttons.
		createCustomButtonForButtonBar(composite);
		createButtonsForButtonBar(composite);
		return composite;
	}

	/**
	 * 在按钮之前加入控件，默认不加
	 * 
	 * @param parent 按钮区
	 */
	protected void createCustomButtonForButtonBar(Composite parent) {
	}
}
