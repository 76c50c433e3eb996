/*
 * Extends the JFace progress monitor dialog only to put a caller-given title on its shell; running
 * the task, reporting progress and closing are inherited unchanged.
 */
package com.drametia.basic.ui.progress;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 带标题的进度对话框。用 {@link #run(boolean, boolean, org.eclipse.jface.operation.IRunnableWithProgress)}
 * 执行耗时任务，任务结束后对话框自动关闭。
 */
public class ProgressDialog extends ProgressMonitorDialog {

	/** 对话框标题 */
	private String title;

	/**
	 * @param parent 父窗口，可为 null
	 * @param title  对话框标题
	 */
	public ProgressDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// A null title keeps whatever text the superclass set.
		if (title != null) {
			shell.setText(title);
		}
	}
}
