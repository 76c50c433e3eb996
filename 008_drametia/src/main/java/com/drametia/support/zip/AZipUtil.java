/*
 * Zips a folder by writing the archive first to a temp-folder file and then moving it over the
 * target path. The target is therefore only replaced once a complete archive exists. The work is
 * done by BaseZipUtil.zipFolder with no password, encryption method or comment. Any error is
 * logged and reported as false rather than thrown.
 */
package com.drametia.support.zip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.drametia.support.log.HyLogUtil;

/**
 * 把目录压为 zip 文件（文件名以 UTF-8 编码，不加密）。
 */
public class AZipUtil {

	private AZipUtil() {
	}

	/**
	 * 把目录 srcPath 中的文件压为 zipFileName；目标文件位于该目录中时不把它压进去。
	 * @param includeFolder 条目是否以目录本身的名称开头（false 时条目路径相对于该目录）
	 * @return 是否成功
	 */
	public static boolean zip(String srcPath, String zipFileName, boolean includeFolder) {
		File folder = new File(srcPath);
		File zipFile = new File(zipFileName);
		if (!folder.isDirectory()) {
			HyLogUtil.logError(AZipUtil.class, "Not a folder: " + srcPath);
			return false;
		}
		// Adding System.nanoTime() to the target's name (e.g. out.zip.123456789) gives each call
		// its own file outside the target's folder.
		File tmp = new File(System.getProperty("java.io.tmpdir"), zipFile.getName() + "." + System.nanoTime());
		try {
			BaseZipUtil.zipFolder(folder, tmp, includeFolder, null, null, null);
			File parent = zipFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			// REPLACE_EXISTING lets an older archive at the target be overwritten in one step.
			Files.move(tmp.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException | RuntimeException e) {
			HyLogUtil.logError(AZipUtil.class, "Cannot zip " + srcPath + ": " + e);
			// Removes the partly written temp archive; if it was never created, delete just
			// returns false, which is ignored.
			tmp.delete();
			return false;
		}
	}
}
