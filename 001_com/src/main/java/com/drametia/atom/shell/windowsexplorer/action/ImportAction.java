/*
 * Lets the user pick one or more files in an open dialog and copies them into the given folder
 * through WindowsExplorerUtil.copyFiles. Each optional filter string becomes a one-element array,
 * or an empty array when blank.
 */
package com.drametia.atom.shell.windowsexplorer.action;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 导入模版操作
 */
public class ImportAction {

	public void run(FileWrapper supFolder, String filter_extension, String filter_name) {
		String[] filter_extensions;
		if (StringUtil.isStringEmptyOrNull(filter_extension)) {
			filter_extensions = new String[] {};
		}
		else {
			filter_extensions = new String[] { filter_extension };
		}

		String[] filter_names;
		if (StringUtil.isStringEmptyOrNull(filter_name)) {
			filter_names = new String[] {};
		}
		else {
			filter_names = new String[] { filter_name };
		}

		Shell shell = ShellUtils.getActiveShell();
		FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
		dialog.setText("选择模板文件");
		dialog.setFilterExtensions(filter_extensions);
		dialog.setFilterNames(filter_names);
		if (dialog.open() == null) {
			return;
		}
		// With SWT.MULTI, getFileNames gives bare names relative to getFilterPath, so each source
		// is rebuilt as folder plus name; for example, folder dir with names a.xml and b.xml gives
		// two files, dir/a.xml and dir/b.xml.
		String sourceFolder = dialog.getFilterPath();
		String[] fileNames = dialog.getFileNames();
		if (sourceFolder == null || fileNames == null) {
			return;
		}
		List<File> sourceFiles = new ArrayList<File>();
		for (String fileName : fileNames) {
			sourceFiles.add(new File(sourceFolder, fileName));
		}
		WindowsExplorerUtil.copyFiles(supFolder.getFile(), sourceFiles);
	}

}
