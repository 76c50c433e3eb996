/*
 * Stores user-defined cost tables as XML files with the .qfb extension, in one folder per table
 * type under the user data path, and lists, checks, saves, loads and deletes them by type and
 * name. Every file path is built through getCustomTabPath plus name and extension, so a type and
 * name always map to one file. Template names taken from a CostQuota are listed separately from
 * the files on disk.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 自定义费用表的管理
 *
 */
public class CustomCostTabService {
	private static final String CUSTOM_COSTTAB = "CostTab/";//费用表xml文件存放位置
	public static final String CUSTOM_COSTTAB_FILE_EXT = ".qfb";//费用表文件扩展名
	/**
	 * Length of the extension, used to strip it from file names; ".qfb" gives 4.
	 */
	private static final int EXT_STRING_LENGTH = CUSTOM_COSTTAB_FILE_EXT.length();

	/**
	 * 获取自定义费用表存放路径
	 * @return
	 */
	public static String getCustomTabRootPath() {
		return SystemPathInfo.getUserDataFilePath() + CUSTOM_COSTTAB;
	}
	
	/**
	 * 获取类型费用表路径
	 * @param tabType
	 * @return
	 */
	public static String getCustomTabPath(String tabType) {
		return getCustomTabRootPath() + tabType + File.separator;
	}

	/**
	 * 获取费用表模板名称
	 * @param costQuota
	 * @param type
	 * @return
	 */
	public static List<String> getCostTabTemplateNames(CostQuota costQuota, String type) {
		List<CostTab> costTabs = costQuota.getAllCostTabsByType(type);
		if(CollectionUtil.isEmpty(costTabs)) {
			return CollectionUtil.createList();
		} else {
			// Collects the name field of each table of the given type, in list order; no tables
			// give an empty list.
			return CollectionUtil.getFieldList(costTabs, "name", String.class);
		}
	}
	
	/**
	 *	获取自定义费用表名称
	 * @param tabType
	 * @return
	 */
	public static List<String> getCustomCostTabNames(String tabType) {
		//构建返回列表
		List<String> result = CollectionUtil.createList();
		//获取费用表文件夹的子文件
		List<File> files = CollectionUtil.createList();
		FileUtil.getFiles(getCustomTabPath(tabType), files, CUSTOM_COSTTAB_FILE_EXT, false);
		// A folder with no matching files gives an empty list.
		if(!files.isEmpty()) {
			//把文件夹的文件名字添加到结果列表中
			for(File file : files){
				String name = file.getName();
				// Strips the extension, so "Main.qfb" becomes "Main".
				result.add(name.substring(0, name.length() - EXT_STRING_LENGTH));
			}
			return result;
		}
		return result;
	}


	/**
	 * 判断自定义费用表是否存在
	 * @param tabType
	 * @param tabName
	 * @return
	 */
	public static boolean isCustomCostTabExists(String tabType, String tabName) {
		return new File(getCustomTabPath(tabType) + tabName + CUSTOM_COSTTAB_FILE_EXT).exists();
	}

	/**
	 * 保存自定义费用表
	 * @param tabType
	 * @param costTab
	 * @return
	 */
	public static boolean saveCustomCostTab(String tabType, CostTab costTab) {
		// A null type or table returns false before any disk access; the table's name becomes the
		// file name, so two tables with the same name map to one file.
		if (tabType == null || costTab == null) {
			return false;
		}
		String tabName = costTab.getName();
		String dirName = getCustomTabPath(tabType);

		File dir = new File(dirName);
		// The type folder is created on first save; if the path exists but is not a directory, the
		// save returns false.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dir.isDirectory()) {
			return false;
		} else {
			File fileName = new File(dirName, tabName + CUSTOM_COSTTAB_FILE_EXT);
			try {
				PersistentUtil.saveToXML(costTab, fileName);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * 加载自定义费用表
	 * @param tabType
	 * @param tabName
	 * @return
	 */
	public static CostTab loadCustomCostTab(String tabType, String tabName) {
		if (tabType == null || tabName == null) {
			return null;
		} else {
			File fileName = new File(getCustomTabPath(tabType), tabName + CUSTOM_COSTTAB_FILE_EXT);
			// 如果文件不存在，返回null
			if (!FileUtil.fileExist(fileName)) {
				return null;
			}
			try {
				// A missing file, a null argument or any failure while loading or casting all give
				// null.
				return (CostTab) PersistentUtil.loadFromXML(fileName);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * 删除自定义费用表
	 * @param tabType
	 * @param tabName
	 */
	public static void delCustomCostTab(String tabType, String tabName) {
		if (tabType == null || tabName == null) {
			return;
		}

		String fileName = getCustomTabPath(tabType) + tabName + CUSTOM_COSTTAB_FILE_EXT;
		File file = new File(fileName);

		// A missing file or null arguments return silently; deletion errors are shown to the user
		// instead of being thrown.
		if (!file.exists()) {
			return;
		}

		try {
			FileUtil.deleteFolder(file);
		} catch (Exception e) {
			DialogAssistant.openError(e.getLocalizedMessage());
		}
	}

}
