/*
 * Builds and holds two in-memory trees read from disk: a report library of categories holding
 * report templates, and a scheme list of categories holding report schemes. Each tree has system
 * categories, listed in ReportDB.xml under the report root, and a user category built from
 * .properties files or the stored user scheme list. The shared instance is created on first use,
 * and its constructor does all loading before linking parents. Static helpers then resolve
 * directories for reports and subreports. They also merge stored system schemes with user schemes,
 * where a user scheme replaces a system scheme of the same name.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.atom.shell.report.ReportDataPersist;
import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ReportManager {

	/**
	 * Stays null until the first getInstance call, which triggers all disk loading.
	 */
	private static ReportManager instance = null;

	/**
	 * Root of the report library: system categories are added first, then the user category if any
	 * user report files exist.
	 */
	private ReportData reportDB = new ReportData("报表库");

	/**
	 * Root of the scheme list: one child per system category read from ReportDB.xml, followed by
	 * the user scheme list.
	 */
	private ReportData reportScheme = new ReportData("方案列表");

	/**
	 * Maps each loaded library category node to its directory on disk; getSubRptRootDir reads
	 * paths back from here.
	 */
	private Map<ReportData, String> rptDBMap = new HashMap<ReportData, String>();

	public static ReportManager getInstance() {
		if (instance == null) {
			instance = new ReportManager();
		}
		return instance;
	}

	/**
	 * 根据名字获取08报表
	 * 
	 * @return
	 */
	public static ReportData get08ReportData() {
		ReportManager rptMgr = getInstance();
		return rptMgr.getReportDataByName("08清单");
	}

	/**
	 * 根据名字获取用户报表
	 * 
	 * @return
	 */
	public static ReportData getUserReportData() {
		ReportManager rptMgr = getInstance();
		return rptMgr.getReportDataByName("用户报表");
	}

	/**
	 * 获取整个报表库
	 * 
	 * @return
	 */
	public static ReportData getReportDB() {
		ReportManager rptMgr = getInstance();
		return rptMgr.reportDB;
	}

	/**
	 * 获取子报表文件根目录
	 * 
	 * @param rptItem
	 *            主报表
	 * @return 根目录
	 */
	public static Tuple<String, String> getSubRptRootDir(ReportItem rptItem) {
		// Returns a (parameter name, directory) pair, and the directory always ends with a
		// separator.
		if (rptItem == null) {
			return null;
		}
		String category = rptItem.getCategory();
		if ("用户报表".equals(category)) {
			ReportData rptData = getUserReportData();
			// instance is already set here because getUserReportData went through getInstance.
			String rptPath = instance.rptDBMap.get(rptData);
			rptPath = rptPath + File.separator;
			// For example, a user path "/u" gives ("USER_SUBREPORT_DIR", "/u/userReport/"),
			// because the map holds the userReport folder.
			return new Tuple<String, String>("USER_SUBREPORT_DIR", rptPath);
		} else if ("13清单".equals(category)) {
			// 13清单使用08清单的子报表目录
		} else if ("定额计价".equals(category)) {
			ReportData rptData = get08ReportData();
			String rptPath = instance.rptDBMap.get(rptData);
			// For example, an 08 library at "/r/08清单" gives ("SUBREPORT_DIR", "/r/08清单/design/").
			rptPath = new File(rptPath, "design").getPath() + File.separator;
			return new Tuple<String, String>("SUBREPORT_DIR", rptPath);
		} else {
			// 其他系统报表分类
			ReportData rptData = getInstance().getReportDataByName(category);
			if (rptData != null) {
				String rptPath = instance.rptDBMap.get(rptData);
				rptPath = new File(rptPath, "design").getPath() + File.separator;
				return new Tuple<String, String>("SUBREPORT_DIR", rptPath);
			}
		}
		// Fallback for "13清单" and for categories with no library node: the 08 library's design
		// folder.
		ReportData rptData = get08ReportData();
		String rptPath = instance.rptDBMap.get(rptData);
		rptPath = new File(rptPath, "design").getPath() + File.separator;
		return new Tuple<String, String>("SUBREPORT_DIR", rptPath);
	}

	/**
	 * 获取报表的根路径
	 * 
	 * @param rptItem
	 *            报表
	 * @return
	 */
	public static String getRptRootDir(ReportItem rptItem) {
		if (rptItem == null) {
			return null;
		}
		// Only the user category maps to the user report path; every other category, known or not,
		// uses the system report root.
		String category = rptItem.getCategory();
		if ("08清单".equals(category)) {
			return SystemPathInfo.getReportRootDir();
		} else if ("定额计价".equals(category)) {
			return SystemPathInfo.getReportRootDir();
		} else if ("用户报表".equals(category)) {
			return SystemPathInfo.getUserReportPath();
		} else if ("13清单".equals(category)) {
			// 13清单使用系统报表根目录
		}
		return SystemPathInfo.getReportRootDir();
	}

	/**
	 * 获取合并后的报表方案
	 * 
	 * @return
	 */
	public static List<ReportSchemeItem> getMergeReportSchemes() {
		// System schemes are read again from storage on each call instead of using the cached
		// tree. The user category is skipped here because mergeUserReportData adds it from the
		// cache.
		ReportData schemeData = getInstance().reportScheme;
		ReportData sysRptScheme = new ReportData();
		List<ReportData> schemeList = schemeData.getItemList();
		for (int i = 0; i < schemeList.size(); i++) {
			ReportData rptData = schemeList.get(i);
			if ("用户方案".equals(rptData.getName())) {
				continue;
			}
			ReportData readScheme = ReportSchemeUtil.readReportSchemeListByType(rptData.getName(), true, true);
			if(readScheme != null){				
				sysRptScheme.addItems(readScheme.getItemList());
			}
		}
		return mergeUserReportData(schemeData, sysRptScheme);
	}

	/**
	 * 获取合并后的报表方案
	 * 
	 * @param schemeNames
	 *            报表类别
	 * @return
	 */
	public static List<ReportSchemeItem> getMergeReportSchemes(String... schemeNames) {
		ReportData schemeData = getInstance().reportScheme;
		ReportData sysRptScheme = new ReportData();
		// With no names given, the result holds only the cached user schemes, minus any deleted by
		// name.
		if (!CollectionUtil.isEmpty(schemeNames)) {
			for (String schemeName : schemeNames) {
				ReportData readScheme = ReportSchemeUtil.readReportSchemeListByType(schemeName, true, true);
				if(readScheme != null){					
					sysRptScheme.addItems(readScheme.getItemList());
				}
			}
		}
		return mergeUserReportData(schemeData, sysRptScheme);
	}

	/**
	 * 合并用户保存的方案
	 * 
	 * @param schemeData
	 * @param sysRptScheme
	 * @return
	 */
	private static List<ReportSchemeItem> mergeUserReportData(ReportData schemeData, ReportData sysRptScheme) {
		// A missing user category is treated as empty, so the system schemes are returned
		// unchanged apart from deletions.
		ReportData userRptScheme = schemeData.getChildrenByName("用户方案");
		if (userRptScheme == null) {
			userRptScheme = new ReportData();
		}
		List<ReportSchemeItem> systemSchemes = sysRptScheme.getItems(sysRptScheme, ReportSchemeItem.class);
		List<ReportSchemeItem> userSchemes = userRptScheme.getItems(userRptScheme, ReportSchemeItem.class);
		List<ReportSchemeItem> mergeReportSchemes = mergeReportSchemes(systemSchemes, userSchemes);
		// Deletion runs after merging so it sees both system and user entries; items whose remark
		// is "用户方案" survive it.
		removeDelReportItem(mergeReportSchemes);
		return mergeReportSchemes;
	}

	/**
	 * 去掉删除掉的报表模板
	 * 
	 * @param schemeItems
	 */
	private static void removeDelReportItem(List<ReportSchemeItem> schemeItems) {
		if (CollectionUtil.isEmpty(schemeItems)) {
			return;
		}
		// If the backup of deleted system schemes is empty, nothing is removed.
		List<ReportSchemeItem> delSysSchemes = ReportSchemeUtil.readBackupDelSysScheme();
		if (CollectionUtil.isEmpty(delSysSchemes)) {
			return;
		}
		List<String> schemeNames = CollectionUtil.getFieldList(delSysSchemes, "name", String.class);
		
		Iterator<ReportSchemeItem> iterator = schemeItems.iterator();
		while (iterator.hasNext()) {
			ReportSchemeItem reportSchemeItem = iterator.next();
			// An item is dropped only when its name is on the deleted list and its remark is not
			// "用户方案".
			if(schemeNames.contains(reportSchemeItem.getName()) && !"用户方案".equals(reportSchemeItem.getRemark())){
				iterator.remove();
			}
		}
	}

	/**
	 * 合并用户自己的方案
	 * 
	 * @param systemSchemes
	 * @param userSchemes
	 * @return
	 */
	private static List<ReportSchemeItem> mergeReportSchemes(List<ReportSchemeItem> systemSchemes, List<ReportSchemeItem> userSchemes) {
		// Changes systemSchemes in place. For example, system [A, B, C] and user [B', D] give [A,
		// B', C, D]: B' takes B's slot and D is appended.
		List<ReportSchemeItem> addItems = new ArrayList<ReportSchemeItem>();
		for (ReportSchemeItem rptSchemeItem : userSchemes) {
			int index = getSameNameSchemeIndex(systemSchemes, rptSchemeItem.getName());
			if (index < 0) {
				addItems.add(rptSchemeItem);
			} else {
				systemSchemes.remove(index);
				systemSchemes.add(index, rptSchemeItem);
			}
		}
		// New user schemes go after all system ones, in user-list order.
		systemSchemes.addAll(addItems);
		return systemSchemes;
	}

	private static int getSameNameSchemeIndex(List<ReportSchemeItem> systemSchemes, String schemeName) {
		if (CollectionUtil.isEmpty(systemSchemes)) {
			return -1;
		}
		// An empty user scheme name never matches, so such a scheme is always appended.
		if (StringUtil.isStringEmptyOrNull(schemeName)) {
			return -1;
		}
		for (int i = 0; i < systemSchemes.size(); i++) {
			ReportSchemeItem reportSchemeItem = systemSchemes.get(i);
			// Returns the first match, so only the first of several same-named system schemes is
			// replaced.
			if (schemeName.equals(reportSchemeItem.getName())) {
				return i;
			}
		}
		return -1;
	}

	public static List<ReportData> getReportSchemeData() {
		ReportData schemeData = getInstance().reportScheme;
		return schemeData.getItemList();
	}

	/**
	 * Looks only at the library's direct children, such as "08清单" or "用户报表".
	 */
	public ReportData getReportDataByName(String name) {
		return reportDB.getChildrenByName(name);
	}

	public ReportManager() {
		// System categories load before user ones, so the user category comes last in both trees.
		loadSystemReportInfo();// 加载系统报表信息
		loadUserReportInfo();// 加载用户报表信息
		dealDelReportScheme();
		// Parent links are set only after both trees are complete, so every node added while
		// loading points at its container.
		ReportRefBuilder.rebuildReportData(reportDB);
		ReportRefBuilder.rebuildReportData(reportScheme);
	}

	@SuppressWarnings("unused")
	private void dealDelReportScheme() {
		List<ReportData> itemList = reportScheme.getItemList();
		if (CollectionUtil.isEmpty(itemList)) {
			return;
		}
		for (ReportData reportData : itemList) {
			if ("用户方案".equals(reportData.getName())) {
				continue;
			}
		}
	}

	/**
	 * 加载用户报表信息
	 */
	private void loadUserReportInfo() {
		// With no user report files loadUserReports returns null, and the library then has no
		// "用户报表" node.
		ReportData userRptDB = loadUserReports();
		if (userRptDB != null) {
			reportDB.addItem(userRptDB);
		}
		ReportData userScheme = ReportSchemeUtil.readUserReportSchemeList(true, true);
		reportScheme.addItem(userScheme);
	}

	/**
	 * 加载系统报表信息
	 */
	@SuppressWarnings("unchecked")
	private void loadSystemReportInfo() {
		// If ReportDB.xml does not read as a list, neither tree gets system categories.
		String rptRootDir = SystemPathInfo.getReportRootDir();
		File reportDBFile = new File(rptRootDir, "ReportDB.xml");
		ReportDataPersist reportDataPersist = new ReportDataPersist();
		Object readData = reportDataPersist.readFromLocalFile(reportDBFile.getPath());
		if (!(readData instanceof List<?>)) {
			return;
		}
		List<ReportData> items = (List<ReportData>) readData;
		for (ReportData reportData : items) {
			String name = reportData.getName();
			File rptDBPath = new File(rptRootDir, name);
			// A category listed in ReportDB.xml without a matching directory under the report root
			// is skipped in both trees.
			if (!rptDBPath.exists() || !rptDBPath.isDirectory()) {
				continue;
			}
			// The scheme list for a category is added even when its reportList.xml is missing or
			// empty.
			ReportData loadData = loadSystemReportList(rptDBPath);
			if (loadData != null) {
				loadData.setName(name);
				rptDBMap.put(loadData, rptDBPath.getPath());
				reportDB.addItem(loadData);
			}
			ReportData rptScheme = ReportSchemeUtil.readReportSchemeListByType(name, true,false);
			reportScheme.addItem(rptScheme);
		}
	}

	/**
	 * 加载系统报表列表
	 * 
	 * @param rptDBPath
	 *            指定报表库的路径
	 * @return 报表数据
	 */
	private ReportData loadSystemReportList(File rptDBPath) {
		File rptListFile = new File(rptDBPath, "reportList.xml");
		// Returns null when reportList.xml is absent or holds no entries, so that category stays
		// out of the library.
		if (!rptListFile.exists() || !rptListFile.isFile()) {
			return null;
		}
		List<ReportData> reportList = readReportList(rptListFile);
		if (CollectionUtil.isEmpty(reportList)) {
			return null;
		}
		ReportData result = new ReportData();
		result.addItems(reportList);
		return result;
	}

	/**
	 * 加载用户报表列表
	 * 
	 * @return 报表数据
	 */
	private ReportData loadUserReports() {
		List<File> reports = getUserReportFiles();
		// Returns null when the userReport folder has no .properties files.
		if (CollectionUtil.isEmpty(reports)) {
			return null;
		}
		ReportData rptUserDB = new ReportData("用户报表");
		// Registered before files are read, so getSubRptRootDir finds the userReport folder even
		// if every file is skipped.
		rptDBMap.put(rptUserDB, new File(SystemPathInfo.getUserReportPath(), "userReport").getPath());
		for (File file : reports) {
			Properties rptProp = new Properties();
			try {
				FileInputStream fis = null;
				try {
					// A file that cannot be opened, or an IOException while loading or closing,
					// skips only that file.
					fis = new FileInputStream(file);
					rptProp.load(fis);
				} catch (FileNotFoundException e) {
					continue;
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
				// Called after the stream is closed, because it only reads the loaded Properties.
				readReportItem(rptProp, file, rptUserDB);
			} catch (IOException e) {
				continue;
			}
		}
		return rptUserDB;
	}

	/**
	 * 获取用户报表配置文件列表
	 * 
	 * @return 用户报表配置
	 */
	private List<File> getUserReportFiles() {
		String dir = new File(SystemPathInfo.getUserReportPath(), "userReport").getPath();
		return FileUtil.getFiles(dir, ".properties", false);
	}

	/**
	 * 读取报表配置
	 * 
	 * @param properties
	 *            报表配置
	 * @param file
	 *            配置文件
	 * @param rptData
	 *            用户报表容器
	 */
	@SuppressWarnings("unused")
	private void readReportItem(Properties properties, File file, ReportData rptData) {
		String cataLog = null, reportPath = null, dsClassPath = null, jrds = null, type = null, descripetion = null;
		String title = "", subTitle = "", pageHeader = "", pageFooter = "", pageHeaderAlign = "", pageFooterAlign = "";
		boolean singleMode = false;
		boolean isOneSheet = false;
		String belong = "";
		try {
			// "owner" names the catalog under the user category that the report goes into.
			cataLog = getChineseString(properties.getProperty("owner"));
			reportPath = getChineseString(properties.getProperty("reportPath"));
			dsClassPath = getChineseString(properties.getProperty("dsClassPath"));
			jrds = getChineseString(properties.getProperty("jrds"));
			type = getChineseString(properties.getProperty("type"));
			descripetion = getChineseString(properties.getProperty("descripetion"));

			String tltProp = properties.getProperty("title");
			// Title, subtitle, header and footer stay "" when absent; the two align values are
			// kept as stored, without re-decoding.
			if (!StringUtil.isStringEmptyOrNull(tltProp)) {
				title = getChineseString(tltProp);
			}
			tltProp = properties.getProperty("subTitle");
			if (!StringUtil.isStringEmptyOrNull(tltProp)) {
				subTitle = getChineseString(tltProp);
			}
			tltProp = properties.getProperty("pageHeader");
			if (!StringUtil.isStringEmptyOrNull(tltProp)) {
				pageHeader = getChineseString(tltProp);
			}
			tltProp = properties.getProperty("pageHeaderAlign");
			if (!StringUtil.isStringEmptyOrNull(tltProp)) {
				pageHeaderAlign = tltProp;
			}
			tltProp = properties.getProperty("pageFooter");
			if (!StringUtil.isStringEmptyOrNull(tltProp)) {
				pageFooter = getChineseString(tltProp);
			}
			tltProp = properties.getProperty("pageFooterAlign");
			if (!StringUtil.isStringEmptyOrNull(tltProp)) {
				pageFooterAlign = tltProp;
			}
			String singleModeValue = properties.getProperty("singleMode");
			// Boolean.valueOf gives true only for "true" in any letter case, so a missing or
			// misspelt value means false.
			singleMode = Boolean.valueOf(singleModeValue);
			String oneSheetValue = properties.getProperty("oneSheet");
			isOneSheet =Boolean.valueOf(oneSheetValue);
			belong = properties.getProperty("belong");
		} catch (UnsupportedEncodingException e1) {
		}
		// A report with no owner, or a blank owner, is not added.
		if (cataLog == null || cataLog.trim().equals("")) {
			return;
		}
		ReportItem rptItem = new ReportItem();
		String reportName = file.getName();
		// The report name is the file name before ".properties", so "summary.properties" gives
		// "summary".
		reportName = reportName.substring(0, reportName.indexOf(".properties"));
		rptItem.setName(reportName);
		rptItem.setReportPath(reportPath);
		rptItem.setDsClassPath(dsClassPath);
		rptItem.setJrds(jrds);
		rptItem.setType(type);
		rptItem.setRemark(descripetion);
		rptItem.setSingleMode(singleMode);
		rptItem.setOneSheet(isOneSheet);
		rptItem.setBelong(belong);
		rptItem.setCategory("用户报表");
		rptItem.addParam("标题", title);
		rptItem.addParam("副标题", subTitle);
		rptItem.addParam("页眉", pageHeader);
		rptItem.addParam("页脚", pageFooter);
		rptItem.addParam("页眉对齐", pageHeaderAlign);
		rptItem.addParam("页脚对齐", pageFooterAlign);

		// Reports with the same owner share one catalog node, created the first time that owner is
		// seen.
		ReportData catalogData = rptData.getChildrenByName(cataLog);
		if (catalogData == null) {
			catalogData = new ReportData(cataLog);
			rptData.addItem(catalogData);
		}
		catalogData.addItem(rptItem);
	}

	private String getChineseString(String property) throws UnsupportedEncodingException {
		if (property == null) {
			return null;
		}
		// Properties.load reads bytes as ISO-8859-1, so taking those bytes back and decoding them
		// as GB2312 recovers Chinese text.
		return new String(property.getBytes("iso-8859-1"), "gb2312");
	}

	/**
	 * 读取报表列表
	 * 
	 * @param reportListFile
	 *            报表列表
	 * @return 报表数据
	 */
	@SuppressWarnings("unchecked")
	private List<ReportData> readReportList(File reportListFile) {
		ReportDataPersist reportDataPersist = new ReportDataPersist();
		Object readData = reportDataPersist.readFromLocalFile(reportListFile.getPath());
		// Anything other than a list is returned as null, which the caller treats as empty.
		if (readData instanceof List<?>) {
			return (List<ReportData>) readData;
		}
		return null;
	}

	/**
	 * 保存方案
	 * 
	 * @param item
	 *            方案
	 * @return
	 */
	public boolean saveScheme(ReportSchemeItem item) {
		if (item == null) {
			return false;
		}
		try {
			// A clone is saved so the caller's item is not changed. The copy is marked non-system,
			// non-project and version 1.
			ReportSchemeItem cloneSchemeItem = item.clone();
			cloneSchemeItem.setSystemed(false);
			cloneSchemeItem.setProjectScheme(false);
			cloneSchemeItem.setVersion(1); // 初始版本为1版本。
			ReportSchemeItem oldSchemeItem = getSchemeItemByName("用户方案", cloneSchemeItem.getName());
			ReportData userReportScheme = getUserReportScheme();
			int addIndex = userReportScheme.getItemList().size();
			if (oldSchemeItem != null) {
				// An existing user scheme of the same name is replaced at its own position;
				// otherwise the new one is appended.
				addIndex = userReportScheme.index(oldSchemeItem);
				userReportScheme.deleteItem(oldSchemeItem);
			}
			userReportScheme.addItem(addIndex, cloneSchemeItem);
			// The scheme and the updated user scheme list are written to storage only after the
			// in-memory list has changed.
			ReportSchemeUtil.writeSchemeAndSchemeList(userReportScheme, cloneSchemeItem);
			return true;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 查找用户方案类型
	 * 
	 * @return 方案数据
	 */
	public ReportData getUserReportScheme() {
		ReportData categoryData = reportScheme.getChildrenByName("用户方案");
		if (categoryData == null) {
			// Never returns null: a missing user category is replaced by a new empty node attached
			// to the scheme list.
			categoryData = new ReportData();
			reportScheme.addItem(categoryData);
		}
		return categoryData;
	}

	/**
	 * 查找方案类型
	 * 
	 * @param catagery
	 *            方案类型
	 * @return 方案数据
	 */
	public ReportData getReportScheme(String catagery) {
		ReportData categoryData = reportScheme.getChildrenByName(catagery);
		// Like getUserReportScheme, this adds a new empty node when no category matches, so
		// repeated misses add more nodes.
		if (categoryData == null) {
			categoryData = new ReportData();
			reportScheme.addItem(categoryData);
		}
		return categoryData;
	}

	/**
	 * 根据方案名称查找用户报表方案中是否存在
	 * 
	 * @param schemaName
	 *            方案名字
	 * @return true：存在
	 */
	public boolean hasUserSchemeName(String schemaName) {
		ReportSchemeItem schemeItemByName = getSchemeItemByName("用户方案", schemaName);
		if (schemeItemByName != null) {
			return true;
		}
		return false;
	}

	/**
	 * 查找schema是否存在。所有方案包括系统报表方案和用户报表方案。
	 * 
	 * @param schemaName
	 * @return
	 */
	public boolean hasSchemeName(String schemaName) {
		if (reportScheme == null) {
			return false;
		}
		// Searches every category, system and user, and stops at the first one holding a scheme of
		// that name.
		List<ReportData> itemList = reportScheme.getItemList();
		for (ReportData reportData : itemList) {
			ReportData findData = reportData.getChildrenByClass(ReportSchemeItem.class, schemaName);
			if (findData != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 从指定的方案类型中查询方案
	 * 
	 * @param category
	 *            方案类型
	 * @param name
	 *            方案名字
	 * @return 方案数据
	 */
	public ReportSchemeItem getSchemeItemByName(String category, String name) {
		// A blank category or name returns null without touching the tree.
		if (reportScheme == null || StringUtil.isStringEmptyOrNull(category) || StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		ReportData categoryData = reportScheme.getChildrenByName(category);
		if (categoryData == null) {
			// A missing category also leaves an empty node in the scheme list, even though null is
			// returned.
			categoryData = new ReportData();
			reportScheme.addItem(categoryData);
			return null;
		}
		ReportData findData = categoryData.getChildrenByName(name);
		// A child that has the name but is not a ReportSchemeItem counts as not found.
		if (findData instanceof ReportSchemeItem) {
			return (ReportSchemeItem) findData;
		}
		return null;
	}

	/**
	 * 从报表库中查找报表模版
	 * 
	 * @param category
	 *            报表类型
	 * @param name
	 *            名字
	 * @return
	 */
	public ReportItem getReportItemByName(String category, String name) {
		if (reportDB == null || StringUtil.isStringEmptyOrNull(category) || StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		ReportData categoryData = reportDB.getChildrenByName(category);
		if (categoryData == null) {
			return null;
		}
		// Returns the first template in the category whose name matches exactly.
		List<ReportItem> reportItems = categoryData.getItems(categoryData, ReportItem.class);
		if (CollectionUtil.isEmpty(reportItems)) {
			return null;
		}
		for (ReportItem reportItem : reportItems) {
			if (name.equals(reportItem.getName())) {
				return reportItem;
			}
		}
		return null;
	}
}
