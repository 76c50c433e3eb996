/*
 * Deletes the given files and folders, walking each folder depth first so its contents go before
 * the folder itself, and collects the path of every entry that could not be deleted. If any delete
 * fails, one information dialog lists all failed paths, one per line; if all succeed, nothing is
 * shown.
 */
package com.drametia.atom.shell.windowsexplorer.action;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 删除文件操作
 */
public class DeleteAction {

	/**
	 * Wraps a single item in a list so both entry points share the same delete-and-report path;
	 * null is ignored.
	 */
	public void run(FileWrapper fileWrapper) {
		if (fileWrapper == null) {
			return;
		}
		List<FileWrapper> fileWrappers = new ArrayList<FileWrapper>();
		fileWrappers.add(fileWrapper);
		run(fileWrappers);
	}

	public void run(List<FileWrapper> fileWrappers) {
		if (CollectionUtil.isEmpty(fileWrappers)) {
			return;
		}
		ShellUtils.getActiveShell();
		List<String> failedFilePaths = deleteFiles(fileWrappers);
		if (failedFilePaths == null || failedFilePaths.isEmpty()) {
			return;
		}
		StringBuffer message = new StringBuffer("以下文件删除失败：\n");
		for (String filePath : failedFilePaths) {
			message.append(filePath).append("\n");
		}
		DialogAssistant.openInfomation(message.toString());
	}

	private List<String> deleteFiles(List<FileWrapper> fileWrappers) {
		if (fileWrappers == null || fileWrappers.isEmpty()) {
			return null;
		}
		List<String> failedFilePaths = new ArrayList<String>();
		for (FileWrapper fileWrapper : fileWrappers) {
			File file = fileWrapper.getFile();
			deleteFile(file, failedFilePaths);
		}
		return failedFilePaths;
	}

	private void deleteFile(File file, List<String> failedFilePaths) {
		// Children are deleted first because File.delete cannot remove a non-empty directory;
		// listFiles returns null on an I/O error, which skips the children.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File childFile : files) {
					deleteFile(childFile, failedFilePaths);
				}
			}
		}
		try {
			if (!file.delete()) {
				failedFilePaths.add(file.getPath());
			}
		} catch (Exception e) {
			failedFilePaths.add(file.getPath());
		}
	}

}
