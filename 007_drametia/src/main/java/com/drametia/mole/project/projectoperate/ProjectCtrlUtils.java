/*
 * Works out the data directory that sits beside a project file and returns that directory for the
 * active project taken from ProjectHelperManager, creating it on the way when needed.
 */
package com.drametia.mole.project.projectoperate;

import java.io.File;

import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

/**
 * 工程文件相关的目录
 */
public class ProjectCtrlUtils {

	private ProjectCtrlUtils() {
	}

	/**
	 * 工程文件的数据目录：与工程文件同名（去掉扩展名）、位于同一目录，如 d:\prj\a.mzf 为 d:\prj\a；目录不存在时创建
	 * 
	 * @return 路径为空时为 null
	 */
	public static String getFolderPath(String projectFilePath) {
		if (projectFilePath == null || projectFilePath.trim().isEmpty()) {
			return null;
		}
		File file = new File(projectFilePath);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only the last extension is removed, and a name that starts with its only dot stays
		// whole: "a.b.mzf" gives "a.b", ".mzf" stays ".mzf".
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		// For a bare file name the parent is null and the folder is resolved against the working
		// directory.
		File folder = new File(file.getParentFile(), name);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getPath();
	}

	/**
	 * 当前激活的工程的数据目录
	 * 
	 * @return 没有激活的工程时为 null
	 */
	public static File getProjectFolderPath() {
		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		if (helper == null || helper.getCurPrjDataModel() == null) {
			return null;
		}
		// Every call may create the folder, since getFolderPath creates a missing directory.
		String folder = getFolderPath(helper.getCurPrjDataModel().getPath());
		return folder == null ? null : new File(folder);
	}
}
