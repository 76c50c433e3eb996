/*
 * Copies a project file into a backup folder next to it, adding a timestamp to the second before
 * the extension, so backups made at different times keep separate names. The constructor is
 * private and backup is package-private; ProjectHelper calls it.
 */
package com.drametia.mole.project.projectmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工程文件备份：备份放在工程文件所在目录下的备份文件夹中，文件名附加备份时间
 */
public class BackupManager {

	/** 备份文件夹名称 */
	public static final String BACKUP_FOLDER = "backup";

	private BackupManager() {
	}

	/**
	 * 备份工程文件，如 d:\prj\a.mzf 备份为 d:\prj\backup\a_20240101120000.mzf
	 * 
	 * @param projectFile 工程文件
	 * @return 备份文件；工程文件不存在时为 null
	 * @throws IOException
	 */
	static File backup(File projectFile) throws IOException {
		if (projectFile == null || !projectFile.isFile()) {
			return null;
		}
		File folder = new File(projectFile.getParentFile(), BACKUP_FOLDER);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String name = projectFile.getName();
		// The last dot splits the name: a.b.mzf gives base a.b and extension .mzf, while a name
		// with no dot gets the stamp appended at the end. Two backups made in the same second
		// overwrite each other.
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		File backupFile = new File(folder, base + "_" + stamp + ext);
		Files.copy(projectFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return backupFile;
	}
}
