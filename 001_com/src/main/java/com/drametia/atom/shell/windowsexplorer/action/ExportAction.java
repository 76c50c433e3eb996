/*
 * Copies one selected file to a location the user picks in a save dialog. Missing files are
 * listed, and if some selected files exist the user must confirm before continuing; if none exist
 * the export stops. Only the first existing file is copied, and the suggested name comes from the
 * first selected item.
 */
package com.drametia.atom.shell.windowsexplorer.action;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 导出文件操作
 */
public class ExportAction {

	public void run(List<FileWrapper> fileWrappers, String fileFilter, String fileFilterName) {
		Shell shell = ShellUtils.getActiveShell();
		if (fileWrappers == null || fileWrappers.isEmpty()) {
			DialogAssistant.openInfomation("请选择一个文件。");
			return;
		}
		List<File> sourceFiles = new ArrayList<File>();
		StringBuffer sb = new StringBuffer();
		for (FileWrapper fileWrapper : fileWrappers) {
			File file = fileWrapper.getFile();
			if (file.exists()) {
				sourceFiles.add(file);
			}
			else {
				sb.append(file.getPath() + "不存在\n");
			}
			// A directory anywhere in the selection stops the whole export with a message, even
			// after earlier files were accepted.
			if (fileWrapper.isDirectory()) {
				DialogAssistant.openInfomation("不能导出目录,请选择一个文件。");
				return;
			}
		}
		if (sb.length() > 0) {
			if (CollectionUtil.isEmpty(sourceFiles)) {
				sb.append("导出失败。");
				DialogAssistant.openInfomation(sb.toString());
				return;
			}
			sb.append("确定要继续?");
			if (!DialogAssistant.openConfirm(sb.toString())) {
				return;
			}
		}
		FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
		saveDialog.setText("选择导出路径");
		saveDialog.setFileName(fileWrappers.get(0).getName());
		// An empty filter name or extension gives an empty array, so the dialog shows no filter.
		if (StringUtil.isStringEmptyOrNull(fileFilterName)) {
			saveDialog.setFilterNames(new String[] {});
		}
		else {
			saveDialog.setFilterNames(new String[] { fileFilterName });
		}
		if (StringUtil.isStringEmptyOrNull(fileFilter)) {
			saveDialog.setFilterExtensions(new String[] {});
		}
		else {
			saveDialog.setFilterExtensions(new String[] { fileFilter });
		}
		saveDialog.setOverwrite(true);
		String targetPath = saveDialog.open();
		if (StringUtil.isStringEmptyOrNull(targetPath)) {
			return;
		}
		// The parent of the chosen path must exist; a path inside a missing folder is refused.
		File targetFolder = new File(targetPath).getParentFile();
		if (!targetFolder.exists()) {
			DialogAssistant.openInfomation("导出路径错误，请重新选择导出路径。");
			return;
		}
		File src = sourceFiles.get(0);
		// Copying is skipped when the target is the source itself, for example when saving back to
		// the same path.
		if (!src.getPath().equals(targetPath)) {
			FileUtil.copyFile(src, new File(targetPath));
		}
	}
}
