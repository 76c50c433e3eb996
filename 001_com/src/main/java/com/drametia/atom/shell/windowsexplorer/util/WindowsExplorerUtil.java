/*
 * Maps a directory tree to FileWrapper nodes for an explorer view and keeps its workspace path
 * settings in GlobalParams. listSubFiles picks the entries to show, and wrapFiles and wrapFile
 * turn them into nodes, choosing icons by whether an entry is a folder and whether it has a parent
 * node. Path settings sit under two keys from WindowsExplorerParams. The full-string key holds a
 * "; "-separated list that getPathString, addPath and deletePath read and rewrite. The default key
 * holds one folder, which getDefaultPath fills on first use.
 */
package com.drametia.atom.shell.windowsexplorer.util;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.BackupManager;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WindowsExplorerUtil {
	// 获取下面的所有文件或者文件夹，不包括备份文件夹
	protected static File[] listSubFiles(File file){
		// Returns null, not an empty array, for a plain file; listFiles can also return null on an
		// I/O error.
		if(file.isDirectory()){
			return file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// An entry is kept only when it is not hidden and is either a directory not
					// named as the backup folder or a file ending in the project extension. Both
					// name checks ignore case.
					if((isNotBackUpFolder(pathname) || 
							pathname.getName().toLowerCase().endsWith(FileExtension.FILE_EXTENSION)) && !pathname.isHidden())
						return true;
					else return false;
				}
			});
		}else return null;
	}
	
	// 判断是否是非备份文件夹
	protected static boolean isNotBackUpFolder(File pathname){
		if(pathname.isDirectory() && !pathname.getName().toLowerCase().equals(BackupManager.BACKUP_FOLDER.toLowerCase()))
			return true;
		else return false;
	}
	
	// 将文件列表打包
	public static List<FileWrapper> wrapFiles(FileWrapper supFolder, File[] files){
		// Null or empty input gives null rather than an empty list, so callers must check for
		// null.
		if(files != null && files.length > 0){
			List<FileWrapper> fileWrappers = new ArrayList<FileWrapper>();
			for(File file : files){
				fileWrappers.add(wrapFile(supFolder, file));
			}
			return fileWrappers;
		}else return null;
	}

	// 将文件打包
	public static FileWrapper wrapFile(FileWrapper supFolder, File file){
		if(file != null){
			FileWrapper fileWrapper = new FileWrapper(file);
			
			fileWrapper.setName(file.getName());
			if(file.isDirectory()){
				// A folder with no parent node is a top-level entry and gets its own icon pair;
				// nested folders and files get the other pairs.
				if(supFolder == null){
					fileWrapper.setSmallImage("工作空间16.png");
					fileWrapper.setLargeImage("工作空间32.png");
				}else{
					fileWrapper.setSmallImage("文件夹16.png");
					fileWrapper.setLargeImage("文件夹32.png");
				}
			}else{
				fileWrapper.setSmallImage("工程文件16.png");
				fileWrapper.setLargeImage("工程文件32.png");
			}
			fileWrapper.setSupFolder(supFolder);
			return fileWrapper;
		}else return null;
	}
	
	// 粘贴文件
	public static void copyFiles(File targetFolder, List<File> sourceFiles){
		for(File sourceFile : sourceFiles){
			File targetFile = new File(targetFolder, sourceFile.getName());
			// Declining the overwrite prompt returns at once, so none of the remaining source
			// files are copied either.
			if(targetFile.exists() && !DialogAssistant.openConfirm("文件 "+sourceFile.getName()+" 已经存在，确定要覆盖此文件？")){
				return;
			}
			
			// Pasting into the folder the file already sits in resolves to the same path; this
			// skip comes after the overwrite prompt.
			if(targetFile.equals(sourceFile)){ // 无需覆盖自己
				continue;
			}
			
			copyFile(targetFile, sourceFile);	
		}
	}
	
	// 复制文件到新的位置
	public static void copyFile(File targetFile, File sourceFile) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(targetFile);
			// The buffer is sized from the file's length and is written out in one call.
			byte[] temp = new byte[(int) sourceFile.length()];
			fis.read(temp);
			fos.write(temp);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
				fos.close();
			} catch (Exception e) {
				fis = null;
				fos = null;
			}
		}
	}
	// 获取搜索路径的字符串
	public static String getPathString(WindowsExplorerParams params){
		String workspace = GlobalParams.getParams().getProperty(params.getTypeFullString());
		// On first use, when the setting is missing or empty, the default folder becomes the
		// stored list and is saved back, so later calls read it directly.
		if(workspace == null || workspace.equals("")){
			workspace = getDefaultPath(params);
			GlobalParams.getParams().setProperty(params.getTypeFullString(), workspace);
		}
		return workspace;
	}
	
	// 获取默认路径
	public static String getDefaultPath(WindowsExplorerParams params){
		String workspace = GlobalParams.getParams().getProperty(params.getTypeDefault());
		if(workspace == null || workspace.equals("")){
			// Falls back to the system default catalog for this directory type; setDefaultPath
			// creates that folder if it is absent and stores it under the default key.
			workspace = SystemPathInfo.getDefaultWorkCatalog(params.getDirectoryDefault());
			setDefaultPath(workspace, params);
		}
		return workspace;
	}
	
	// 设置默认路径
	public static void setDefaultPath(String workspace, WindowsExplorerParams params){
		File fileWorkSpace = new File(workspace);
		// mkdirs runs only when the folder is missing, and the setting is stored whether or not
		// the folder was created.
		if(workspace == null || !fileWorkSpace.exists()){
			fileWorkSpace.mkdirs();
		}
		GlobalParams.getParams().setProperty(params.getTypeDefault(), workspace);
	}
	
	// 添加路径
	public static void addPath(String workspace, WindowsExplorerParams params) {
		// The path must exist on disk; otherwise an IllegalArgumentException is thrown.
		if(workspace != null && new File(workspace).exists()){
			String workspaceString = getPathString(params);
			String[] workspaceArray = workspaceString.split("; ");
			for(String perSpace : workspaceArray){
				// Paths compare case-insensitively, so a path already listed in another case
				// leaves the list unchanged.
				if(perSpace.equalsIgnoreCase(workspace))
					return;
			}
			// New paths are prepended; for example, a stored "D:\a" plus "D:\b" becomes "D:\b;
			// D:\a".
			workspaceString = workspace + "; " + workspaceString;
			GlobalParams.getParams().setProperty(params.getTypeFullString(), workspaceString);
		}else throw new IllegalArgumentException("参数错误，"+params.getTypeName()+"为空");
	}

	// 删除路径
	public static void deletePath(String workspace, WindowsExplorerParams params) {
		if(workspace == null){
			throw new IllegalArgumentException("参数错误"+params.getTypeName()+"为空");
		}else{
			String workspaceString = getPathString(params);
			String[] split = workspaceString.split("; ");
			String result = "";
			for(String perSpace : split){
				if(!perSpace.equalsIgnoreCase(workspace))
					result += "; "+perSpace;
			}
			if(result.length() >= 2)
				result = result.substring(2, result.length());
			
			GlobalParams.getParams().setProperty(params.getTypeFullString(), result);
		}
	}

	// 获取工作空间
	public static String[] getWorkspace() {
		List<String> workbenchPaths = CollectionUtil.createList(new String[0]);
		// When CollectionUtil yields no paths, the single default path from getDefaultPath is
		// returned instead.
		if(!CollectionUtil.isEmpty(workbenchPaths)){
			return workbenchPaths.toArray(new String[workbenchPaths.size()]);
		}else{
			String defaultPath = getDefaultPath(new WindowsExplorerParams());
			return new String[]{defaultPath};
		}
	}

	// 判断是否是工作空间的父文件夹
	public static boolean isParentFolderOfWorkspace(String path) {
		String[] workspace = getWorkspace();
		String workspacename = new WindowsExplorerParams().getTypeName();
		for(String item : workspace){
			// Either an exact match or a workspace nested under the path blocks the rename, and
			// each case shows its own dialog before returning true.
			if(item.equals(path)){
				DialogAssistant.openInfomation("该文件夹已被设置为"+workspacename+"，不允许重命名");
				return true;
			}else if(item.startsWith(path)){
				// A prefix counts only when the next character is the separator. With a separator
				// of "\", workspace "C:\ws\p" blocks "C:\ws", but workspace "C:\ws2" does not.
				if(item.substring(path.length(), item.length()).startsWith(File.separator)){
					DialogAssistant.openInfomation("该文件夹下存在其他"+workspacename+"，不允许重命名");
					return true;
				}
			}
		}
		return false;
	}
}
