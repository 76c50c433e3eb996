/*
 * Helpers for SWT file and directory dialogs. getOpenDialog and getSaveDialog build the dialogs,
 * and setFilter attaches parallel extension and name arrays. saveFile and the sel methods combine
 * these and open the dialog, returning the chosen path or null on cancel.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 创建、打开文件与目录选择对话框。
 */
public class FileDialogCreator {

	private FileDialogCreator() {
	}

	/**
	 * @param shell 父窗口
	 * @return 打开文件的对话框
	 */
	public static FileDialog getOpenDialog(Shell shell) {
		return new FileDialog(shell, SWT.OPEN);
	}

	/**
	 * @param shell      父窗口
	 * @param fileName   默认文件名，可为 null
	 * @param filterPath 初始目录，可为 null
	 * @return 保存文件的对话框（覆盖已有文件前询问）
	 */
	public static FileDialog getSaveDialog(Shell shell, String fileName, String filterPath) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		// Makes the save dialog ask for confirmation when an existing file is chosen.
		dialog.setOverwrite(true);
		if (fileName != null) {
			dialog.setFileName(fileName);
		}
		if (filterPath != null) {
			dialog.setFilterPath(filterPath);
		}
		return dialog;
	}

	/**
	 * 设置文件类型过滤
	 * 
	 * @param dialog     文件对话框
	 * @param extensions 扩展名（如“*.xls”）
	 * @param names      显示的类型名
	 */
	public static void setFilter(FileDialog dialog, String[] extensions, String[] names) {
		// The arrays are parallel, so names[i] labels extensions[i]. One entry can join several
		// patterns with ';', as in "*.xls;*.xlsx".
		dialog.setFilterExtensions(extensions);
		dialog.setFilterNames(names);
	}

	/**
	 * 选择保存路径
	 * 
	 * @param shell      父窗口
	 * @param fileName   默认文件名
	 * @param title      对话框标题
	 * @param extensions 扩展名
	 * @param names      显示的类型名
	 * @return 选中的路径，取消时为 null
	 */
	public static String saveFile(Shell shell, String fileName, String title, String[] extensions, String[] names) {
		// No filter path is given, so the platform picks the starting folder.
		FileDialog dialog = getSaveDialog(shell, fileName, null);
		if (title != null) {
			dialog.setText(title);
		}
		setFilter(dialog, extensions, names);
		return dialog.open();
	}

	/**
	 * 选择 Excel 文件
	 * 
	 * @param shell 父窗口
	 * @return 选中的路径，取消时为 null
	 */
	public static String selExcelFile(Shell shell) {
		FileDialog dialog = getOpenDialog(shell);
		// The first filter, which covers both formats, is the one in effect when the dialog opens.
		setFilter(dialog, new String[] { "*.xls;*.xlsx", "*.xls", "*.xlsx" },
				new String[] { "Excel文件(*.xls;*.xlsx)", "Excel 97-2003(*.xls)", "Excel 2007(*.xlsx)" });
		return dialog.open();
	}

	/**
	 * 选择 Excel 或 CSV 文件
	 * 
	 * @param shell 父窗口
	 * @return 选中的路径，取消时为 null
	 */
	public static String selXlsOrCsvFile(Shell shell) {
		FileDialog dialog = getOpenDialog(shell);
		setFilter(dialog, new String[] { "*.xls;*.xlsx;*.csv", "*.xls;*.xlsx", "*.csv" },
				new String[] { "Excel或CSV文件(*.xls;*.xlsx;*.csv)", "Excel文件(*.xls;*.xlsx)", "CSV文件(*.csv)" });
		return dialog.open();
	}

	/**
	 * 创建选择保存目录的对话框
	 * 
	 * @param shell   父窗口
	 * @param message 提示
	 * @param title   标题
	 * @return 目录对话框
	 */
	public static DirectoryDialog openSaveDirectoryDialog(Shell shell, String message, String title) {
		// Returned unopened; the caller calls open() and gets the chosen directory, or null on
		// cancel.
		DirectoryDialog dialog = new DirectoryDialog(shell, SWT.SAVE);
		if (message != null) {
			dialog.setMessage(message);
		}
		if (title != null) {
			dialog.setText(title);
		}
		return dialog;
	}
}
