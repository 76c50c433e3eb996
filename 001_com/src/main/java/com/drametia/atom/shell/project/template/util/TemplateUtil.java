/*
 * Lists and wraps the entries shown in the project template browser. listSubFiles filters a
 * directory's children. wrapFiles turns each File into a ProjectTemplateFileWrapper through
 * wrapFile, which sets its system display name, its icons and its parent. An empty or null result
 * gives null rather than an empty list.
 */
package com.drametia.atom.shell.project.template.util;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

public class TemplateUtil extends WindowsExplorerUtil {

	protected static File[] listSubFiles(File file) {
		if (file.isDirectory()) {
			// An entry is kept if isNotBackUpFolder accepts it or its name ends in .mqt in any
			// letter case, such as "A.MQT". In either case it is kept only if it is not hidden.
			return file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File subFile) {
					// 非备份文件夹或模板文件，且不隐藏
					if (isNotBackUpFolder(subFile)
							|| subFile.getName().toLowerCase().endsWith(ProjectTemplateFileWrapper.FILE_EXTENSION)) {
						if (!subFile.isHidden()) {
							return true;
						}
					}
					return false;
				}
			});
		} else {
			// A non-directory yields null, not an empty array, which wrapFiles in turn maps to
			// null.
			return null;
		}
	}

	/**
	 * 包装数组文件
	 */
	public static List<FileWrapper> wrapFiles(FileWrapper supFolder, File[] files) {
		if (files != null && files.length > 0) {
			List<FileWrapper> fileWrappers = new ArrayList<FileWrapper>();
			for (File file : files) {
				fileWrappers.add(wrapFile(supFolder, file));
			}
			return fileWrappers;
		} else {
			return null;
		}
	}

	/**
	 * 包装文件
	 */
	public static FileWrapper wrapFile(FileWrapper supFolder, File file) {
		if (file != null) {
			FileWrapper fileWrapper = new ProjectTemplateFileWrapper(file);
			// 设置名字
			FileSystemView fsv = FileSystemView.getFileSystemView();
			fileWrapper.setName(fsv.getSystemDisplayName(file));
			// 设置图标
			if (file.isDirectory()) {
				// A folder with no parent wrapper is a top-level entry and gets the workspace
				// icons. Nested folders get the ordinary folder icons.
				if (supFolder == null) {
					fileWrapper.setSmallImage("工作空间16.png");
					fileWrapper.setLargeImage("工作空间32.png");
				} else {
					fileWrapper.setSmallImage("文件夹16.png");
					fileWrapper.setLargeImage("文件夹32.png");
				}
			} else {
				fileWrapper.setSmallImage("模板文件16.png");
				fileWrapper.setLargeImage("模板文件32.png");
			}
			fileWrapper.setSupFolder(supFolder);
			return fileWrapper;
		} else {
			return null;
		}
	}

}
