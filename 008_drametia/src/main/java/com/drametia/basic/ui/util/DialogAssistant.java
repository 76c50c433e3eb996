/*
 * Static message, confirm and question boxes that all go through open, which builds a
 * MessageDialog on the active shell. On the UI thread open shows the box directly, and from any
 * other thread it uses syncExec, so the caller blocks until the user answers.
 */
package com.drametia.basic.ui.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * 常用的提示、确认、询问对话框。可在任意线程调用，对话框总在界面线程中打开。
 * <p>
 * 询问类方法返回按下的按钮序号（从 0 开始，0 为“是/确定”），关闭对话框时返回 -1。
 */
public class DialogAssistant {

	/** 提示框标题 */
	private static final String TITLE_INFO = "提示信息";

	/** 确认框标题 */
	private static final String TITLE_CONFIRM = "确认提示";

	/** 错误框标题 */
	private static final String TITLE_ERROR = "错误";

	private DialogAssistant() {
	}

	/**
	 * 显示提示信息
	 * 
	 * @param message 信息
	 */
	public static void openInfomation(String message) {
		open(TITLE_INFO, MessageDialog.INFORMATION, message, 0, "确定");
	}

	/**
	 * 显示错误信息
	 * 
	 * @param message 信息
	 */
	public static void openError(String message) {
		open(TITLE_ERROR, MessageDialog.ERROR, message, 0, "确定");
	}

	/**
	 * 确认框（确定/取消）
	 * 
	 * @param message 信息
	 * @return 是否按了“确定”
	 */
	public static boolean openConfirm(String message) {
		// Closing the box gives -1, so only pressing "确定" returns true; showConfirm returns the
		// raw index instead.
		return open(TITLE_CONFIRM, MessageDialog.CONFIRM, message, 0, "确定", "取消") == 0;
	}

	/**
	 * 确认框（确定/取消）
	 * 
	 * @param message 信息
	 * @return 按钮序号：0 确定，1 取消，-1 关闭
	 */
	public static int showConfirm(String message) {
		return open(TITLE_CONFIRM, MessageDialog.CONFIRM, message, 0, "确定", "取消");
	}

	/**
	 * 询问框（是/否）
	 * 
	 * @param message 信息
	 * @return 按钮序号：0 是，1 否，-1 关闭
	 */
	public static int openQuestion(String message) {
		return open(TITLE_INFO, MessageDialog.QUESTION, message, 0, "是(&Y)", "否(&N)");
	}

	/**
	 * 询问框，按钮文字自定
	 * 
	 * @param yesLabel 第一个按钮的文字
	 * @param noLabel  第二个按钮的文字
	 * @param message  信息
	 * @return 按钮序号：0 第一个，1 第二个，-1 关闭
	 */
	public static int openQuestion(String yesLabel, String noLabel, String message) {
		return openQuestion(yesLabel, noLabel, message, 0);
	}

	/**
	 * 询问框，按钮文字与默认按钮自定
	 * 
	 * @param yesLabel     第一个按钮的文字
	 * @param noLabel      第二个按钮的文字
	 * @param message      信息
	 * @param defaultIndex 默认按钮的序号
	 * @return 按钮序号：0 第一个，1 第二个，-1 关闭
	 */
	public static int openQuestion(String yesLabel, String noLabel, String message, int defaultIndex) {
		// defaultIndex chooses which of the two buttons is the default; the icon stays that of a
		// question.
		return open(TITLE_INFO, MessageDialog.QUESTION, message, defaultIndex, yesLabel, noLabel);
	}

	/**
	 * 带取消的询问框（是/否/取消）
	 * 
	 * @param message 信息
	 * @return 按钮序号：0 是，1 否，2 取消，-1 关闭
	 */
	public static int openQuestionWithCancel(String message) {
		return openQuestionWithCancel("是(&Y)", "否(&N)", message);
	}

	/**
	 * 带取消的询问框，前两个按钮的文字自定
	 * 
	 * @param yesLabel 第一个按钮的文字
	 * @param noLabel  第二个按钮的文字
	 * @param message  信息
	 * @return 按钮序号：0 第一个，1 第二个，2 取消，-1 关闭
	 */
	public static int openQuestionWithCancel(String yesLabel, String noLabel, String message) {
		// The third button is always "取消", at index 2.
		return open(TITLE_INFO, MessageDialog.QUESTION_WITH_CANCEL, message, 0, yesLabel, noLabel, "取消");
	}

	/**
	 * 在界面线程中打开消息框
	 * 
	 * @return 按下的按钮序号，关闭时为 -1
	 */
	private static int open(final String title, final int kind, final String message, final int defaultIndex,
			final String... labels) {
		// A one-element array lets the anonymous Runnable hand its result back, since it can
		// capture only final locals; -1 is the starting value.
		final int[] result = new int[] { -1 };
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A null message becomes empty text.
				MessageDialog dialog = new MessageDialog(ShellUtils.getActiveShell(), title, null,
						message == null ? "" : message, kind, defaultIndex, labels);
				result[0] = dialog.open();
			}
		};
		// From a non-UI thread, syncExec runs the dialog on the default display's UI thread and
		// waits, so result[0] is set before it is read.
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display.getDefault().syncExec(runnable);
		}
		return result[0];
	}
}
