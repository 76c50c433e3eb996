/*
 * Lists, reads, renames and removes cost quota libraries and cost table files on the local disk.
 * Each library lives under the quota root as name/name.xml and is located through
 * CostQuotaUtil.getCostQuotaFilePath, so renaming or removing a library acts on the whole folder.
 * Cost table files are addressed by a directory and a file name; creation resolves relative names
 * under the quota root. Failures come back as false or null, never as exceptions.
 */
package com.drametia.mole.query.db4o.impl;

import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 费用定额库与概算书文件服务（本地文件）。
 * <p>
 * 费用定额库按名称存放在定额目录下：定额目录/名称/名称.xml（与 {@link CostQuotaUtil#getCostQuotaFilePath(String)}
 * 一致）；概算书按路径和文件名存放。
 */
public class CostQuotaFileServiceImpl implements ICostQuotaFileService {

	/** 定额文件扩展名 */
	private static final String COST_FILE_EXT = ".xml";

	/**
	 * 定额目录下所有费用定额库的名称（含 名称/名称.xml 的子目录），按名称排序
	 */
	@Override
	public List<String> getCostQuotaFiles() {
		List<String> result = new ArrayList<String>();
		String root = SystemPathInfo.getCostQuatoFilePath();
		if (root == null) {
			return result;
		}
		// listFiles returns null for a missing or unreadable root, which gives an empty list.
		File[] folders = new File(root).listFiles(File::isDirectory);
		if (folders == null) {
			return result;
		}
		for (File folder : folders) {
			// A folder counts as a library only if it contains an .xml file with the folder's own
			// name.
			if (new File(folder, folder.getName() + COST_FILE_EXT).isFile()) {
				result.add(folder.getName());
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * 重命名费用定额库：目录与定额文件一起改名；新名称已存在或原定额库不存在时不改
	 */
	@Override
	public boolean renameCostQuotaFile(String oldName, String newName) {
		File oldFile = CostQuotaUtil.getCostQuotaFilePath(oldName);
		File newFile = CostQuotaUtil.getCostQuotaFilePath(newName);
		// Refuses when the old library file is missing or a folder for the new name already
		// exists, so an existing library is never overwritten.
		if (oldFile == null || newFile == null || !oldFile.isFile() || newFile.getParentFile().exists()) {
			return false;
		}
		File oldFolder = oldFile.getParentFile();
		File newFolder = newFile.getParentFile();
		// The folder is renamed first; the xml inside still has the old name and is renamed in the
		// new folder next, so both steps must succeed for true.
		if (!oldFolder.renameTo(newFolder)) {
			return false;
		}
		return new File(newFolder, oldFile.getName()).renameTo(newFile);
	}

	/**
	 * 费用定额文件内容；不存在或读不出时为 null
	 */
	@Override
	public byte[] getCostQuotaFile(String costQutoaFileName) {
		return readFile(CostQuotaUtil.getCostQuotaFilePath(costQutoaFileName));
	}

	/**
	 * 删除费用定额库（整个定额库目录）
	 */
	@Override
	public boolean removeCostQuotaFile(String costQutoaFileName) {
		File file = CostQuotaUtil.getCostQuotaFilePath(costQutoaFileName);
		if (file == null || !file.isFile()) {
			return false;
		}
		// Deletes the whole library folder, not only the xml file.
		return deleteAll(file.getParentFile());
	}

	@Override
	public boolean isCostTabFileExit(String path, String fileName) {
		return fileOf(path, fileName).isFile();
	}

	@Override
	public boolean isCostQuotaFileExit(String path, String fileName) {
		return fileOf(path, fileName).isFile();
	}

	/**
	 * 新建概算书：名称为文件路径（相对路径在定额目录下），已存在时覆盖
	 */
	@Override
	public boolean createCostTabFile(String costTabName, byte[] costTabContent) {
		if (costTabName == null || costTabContent == null) {
			return false;
		}
		File file = new File(costTabName);
		// A relative name is placed under the quota root; with no quota root it stays relative to
		// the working directory.
		if (!file.isAbsolute() && SystemPathInfo.getCostQuatoFilePath() != null) {
			file = new File(SystemPathInfo.getCostQuatoFilePath(), costTabName);
		}
		try {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			// Files.write creates the file or truncates an existing one, so existing content is
			// replaced.
			Files.write(file.toPath(), costTabContent);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public byte[] getCostTabFile(String path, String costTabName) {
		return readFile(fileOf(path, costTabName));
	}

	@Override
	public boolean removeCostTabFile(String path, String costTabName) {
		File file = fileOf(path, costTabName);
		return file.isFile() && file.delete();
	}

	/**
	 * 目录下的概算书文件名，按名称排序
	 */
	@Override
	public List<String> getCostTabFilesByPath(String path) {
		List<String> result = new ArrayList<String>();
		if (path == null) {
			return result;
		}
		String[] names = new File(path).list((dir, name) -> new File(dir, name).isFile());
		if (names != null) {
			result.addAll(Arrays.asList(names));
			Collections.sort(result);
		}
		return result;
	}

	@Override
	public boolean renameCostTabFile(String path, String oldName, String newName) {
		File oldFile = fileOf(path, oldName);
		File newFile = fileOf(path, newName);
		// Refuses to overwrite an existing target.
		if (!oldFile.isFile() || newFile.exists()) {
			return false;
		}
		return oldFile.renameTo(newFile);
	}

	private static File fileOf(String path, String fileName) {
		// With no directory the name alone is used, as an absolute path or relative to the working
		// directory.
		return path == null ? new File(String.valueOf(fileName)) : new File(path, String.valueOf(fileName));
	}

	private static byte[] readFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean deleteAll(File file) {
		// Children are removed depth-first because File.delete removes only empty directories; the
		// result is that of the top-level delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		return file.delete();
	}
}
