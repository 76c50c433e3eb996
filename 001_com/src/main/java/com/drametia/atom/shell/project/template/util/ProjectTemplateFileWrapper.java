/*
 * Represents one entry of the project template browser. Child folders come from the inherited
 * listSubFolders and child files from TemplateUtil.listSubFiles, and both are wrapped by
 * TemplateUtil.wrapFiles with this object as their parent.
 */
package com.drametia.atom.shell.project.template.util;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

import java.io.File;
import java.util.List;

public class ProjectTemplateFileWrapper extends FileWrapper {

	public ProjectTemplateFileWrapper(File file) {
		super(file);
	}

	/**
	 * 列出目录下的子文件夹
	 */
	@Override
	public List<FileWrapper> getSubFolders() {
		return TemplateUtil.wrapFiles(this, this.listSubFolders());
	}

	/**
	 * 列出目录下的文件
	 */
	@Override
	public List<FileWrapper> getSubFiles() {
		// Returns null rather than an empty list when this file is not a directory or no child
		// passes the filter.
		return TemplateUtil.wrapFiles(this, TemplateUtil.listSubFiles(file));
	}

	public static final String FILE_EXTENSION = ".mqt";// 后缀
	public static final String FILTER_EXTENSION = "*.mqt";// 过滤后缀

	public static final String FILTER_NAME = "云帆工程模板文件(" + FILTER_EXTENSION + ")";// 名称
}
