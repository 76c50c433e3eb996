/*
 * Asks the user for a folder name in a dialog whose validator rejects empty, invalid or existing
 * names, then creates that folder under the given parent. The validator is bound to the same
 * parent folder, so the name check and the create use the same location.
 */
package com.drametia.atom.shell.windowsexplorer.action;

import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * 新建文件夹操作
 */
public class CreateFolderAction {

	/**
	 * Shown to the user in the invalid-name message; the check itself is done by
	 * StringUtil.isWin32Valid.
	 */
	private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

	public boolean run(FileWrapper supFolder) {
		Shell shell = ShellUtils.getActiveShell();
		InputCommonDialog dialog = new InputCommonDialog(shell, "新建文件夹", "请输入文件夹名称", "新建文件夹", buildValidator(supFolder));
		if (dialog.open() != Window.OK) {
			return false;
		}
		File folder = new File(supFolder.getPath(), dialog.getValue().trim());
		// mkdirs also creates any missing parent folders; its result is not checked, so run
		// returns true once the dialog is confirmed.
		folder.mkdirs();
		return true;
	}

	private IInputValidator buildValidator(FileWrapper supFolder) {
		return new IInputValidator() {

			@Override
			public String isValid(String newText) {
				if (newText == null || newText.equals("")) {
					return "文件夹名称为空，请重新输入文件夹名称";
				}
				if (!StringUtil.isWin32Valid(newText)) {
					return "文件夹名称不能包含以下非法字符\n" + ILLEGAL_CHARS;
				}
				File folder = new File(supFolder.getPath(), newText);
				if (folder.exists()) {
					return "文件夹 " + newText + " 已经存在，请重新输入文件夹名称";
				}
				return null;
			}
		};
	}

}
