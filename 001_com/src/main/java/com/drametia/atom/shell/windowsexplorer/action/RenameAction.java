/*
 * Opens a rename dialog for one item and returns whatever FileWrapper the dialog holds afterwards,
 * since the result of open is not checked.
 */
package com.drametia.atom.shell.windowsexplorer.action;

import com.drametia.atom.shell.windowsexplorer.dialog.RenameDialog;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.basic.ui.util.ShellUtils;

import org.eclipse.swt.widgets.Shell;

/**
 * 重命名操作
 */
public class RenameAction {

	public FileWrapper run(FileWrapper fileWrapper) {
		Shell shell = ShellUtils.getActiveShell();
		RenameDialog dialog = new RenameDialog(shell, fileWrapper);
		dialog.open();
		return dialog.getFileWrapper();
	}

}
