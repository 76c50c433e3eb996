/*
 * Stores report schemes as XML on disk. Each scheme is a ReportSchemeItem saved in its own .mrs
 * file in the SCHEME subfolder of a type folder, and each type folder also holds a schemeList.xml
 * tree of ReportData groups whose leaves are those schemes. Two ConfigAssistant setups differ in
 * the fields they leave out: one serves list files and the deleted-scheme backup, the other serves
 * scheme files and exports. Loading a list can drop schemes named in the deleted-system-scheme
 * backup and can fill each scheme from its .mrs file, while writing a list saves a stripped copy.
 * A scheme's remark holds its type, and that type picks its folder.
 */
package com.drametia.atom.shell.report;

import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportParam;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportSchemeUtil {

	/**
	 * Subfolder of a type folder that holds the .mrs scheme files; it already ends with the
	 * separator, so file names are appended to it directly.
	 */
	public static final String SCHEME = "方案" + File.separator;

	/**
	 * 获得报表方案列表文件的配置解析助手
	 * @return 配置解析助手对象
	 **/
	private static ConfigAssistant getSchemeListConfigAssistant() {
		// Used for schemeList.xml and the backup of deleted system schemes; checked, systemed and
		// isProjectScheme are never written, so systemed is set again in memory after each list
		// load.
		ConfigAssistant ca = new ConfigAssistant();
		ca.autoMark(ReportData.class, ReportSchemeItem.class);
		ca.omitField(ReportData.class, "checked");
		ca.omitField(ReportSchemeItem.class, "systemed");
		ca.omitField(ReportSchemeItem.class, "isProjectScheme");
		return ca;
	}

	/**
	 * 获得报表方案文件的配置解析助手
	 * @return 配置解析助手对象
	 **/
	private static ConfigAssistant getSchemeFileConfigAssistant() {
		// Used for single .mrs files and for multi-scheme exports and imports; a scheme file
		// stores none of its items' report path, data-source class path, type, read-only flag,
		// group or required params.
		ConfigAssistant ca = new ConfigAssistant();
		ca.autoMark(ReportData.class, ReportItem.class, ReportParam.class, ReportSchemeItem.class);
		ca.omitField(ReportItem.class, "itemList");
		ca.omitField(ReportItem.class, "requireParams");
		ca.omitField(ReportItem.class, "reportPath");
		ca.omitField(ReportItem.class, "dsClassPath");
		ca.omitField(ReportItem.class, "group");
		ca.omitField(ReportItem.class, "type");
		ca.omitField(ReportItem.class, "readOnly");
		ca.omitField(ReportSchemeItem.class, "remark");
		ca.omitField(ReportSchemeItem.class, "isDelete");
		ca.omitField(ReportSchemeItem.class, "defaultName");
		return ca;
	}

	/**
	 * 根据方案类型的不同获取对应的存储路径
	 * @param schemeType 方案类型
	 * @return 返回文件夹路径
	 **/
	private static String getFolderPathByType(String schemeType) {
		// The two user type names share the user report folder, and three named types have their
		// own folders; any other type becomes a subfolder of the report root, so type "X" maps to
		// root + "X" + separator.
		if ("用户报表".equals(schemeType) || "用户方案".equals(schemeType)) {
			return SystemPathInfo.getUserReportPath();
		} else if ("08清单".equals(schemeType)) {
			return SystemPathInfo.get08ReportPath();
		} else if ("定额计价".equals(schemeType)) {
			return SystemPathInfo.getQuotaDBReportPath();
		} else if ("13清单".equals(schemeType)) {
			return SystemPathInfo.get13ReportPath();
		} else {
			return SystemPathInfo.getReportRootDir() + schemeType + File.separator;
		}

	}

	/**
	 * 根据方案类型和方案名获取方案明细内容
	 * @param schemeType 方案类型
	 * @param schemeName 方案名字
	 * @return 方案明细内容
	 **/
	public static List<ReportItem> readReportItemByType(String schemeType, String schemeName) {
		// A null or empty type returns null rather than an empty list.
		if (StringUtil.isStringEmptyOrNull(schemeType)) {
			return null;
		}
		// Example: type "用户方案" with name "A" reads the user report path + "方案" + separator +
		// "A.mrs".
		schemeName += ".mrs";
		String path = getFolderPathByType(schemeType) + SCHEME + schemeName;
		return readReportItems(path);
	}

	/**
	 * 根据方案路径获得方案明细内容
	 * @param path 方案路径
	 * @return 报表明细内容
	 **/
	private static List<ReportItem> readReportItems(String path) {
		// A missing file gives null, not an empty list.
		ReportSchemeItem scheme = readReportSchemeItem(path);
		if(scheme == null){
			return null;
		}
		// Only the ReportItem entries of the scheme's item list are kept and cast; other
		// ReportData children are dropped.
		return TypeCastUtil.filterAndCastToType(scheme.getItemList(), ReportItem.class);
	}

	/**
	 * 读取报表方案对象
	 * @param path 方案路径
	 * @return 报表方案对象
	 **/
	public static ReportSchemeItem readReportSchemeItem(String path) {
		ConfigAssistant ca = getSchemeFileConfigAssistant();
		File file = new File(path);
		// Existence is checked first, so a missing scheme returns null instead of reaching the
		// parser.
		if (!file.exists()) {
			return null;
		}
		return (ReportSchemeItem) ca.readConfig(path);
	}

	/**
	 * 读取报表方案对象集合
	 * @param path 方案路径
	 * @return 报表方案对象
	 **/
	@SuppressWarnings("unchecked")
	public static List<ReportSchemeItem> readReportSchemeItems(String path) {
		ConfigAssistant ca = getSchemeFileConfigAssistant();
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		// Unlike readReportSchemeItem, this expects the file's root to be a list, which is the
		// form exportSchemes writes.
		return (List<ReportSchemeItem>) ca.readConfig(path);
	}

	/**
	 * 写入报表方案
	 * @param scheme 方案项
	 **/
	public static void writeReportScheme(ReportSchemeItem scheme) {
		ConfigAssistant ca = getSchemeFileConfigAssistant();
		// 报表方案在磁盘上的存储目录
		String folderPath = getFolderPathByType(scheme.getRemark()) + SCHEME;
		File folder = new File(folderPath);
		// The folder chain is created on the first save for a type.
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
		}
		// The file name is the scheme name plus .mrs, so two schemes of the same type and name
		// share one file.
		String fileName = folderPath + scheme.getName() + ".mrs";
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			ca.saveToXML(scheme, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入报表方案和报表方案清单
	 */
	public static void writeSchemeAndSchemeList(ReportData userReportScheme, ReportSchemeItem scheme) {
		// A null scheme writes nothing, not even the list.
		if(scheme == null){
			return;
		}
		// The scheme file is written before the list that names it.
		writeReportScheme(scheme);
		writeReportSchemeList(userReportScheme);
	}
	
	/**
	 * 根据类型读取报表方案清单
	 * @param schemeType 方案类型
	 * @param containReport 是否含有报表
	 * @param containDel 是否包含已删除的方案
	 * @return 方案列表
	 */
	public static ReportData readReportSchemeListByType(String schemeType, boolean containReport, boolean containDel) {
		if (StringUtil.isStringEmptyOrNull(schemeType)) {
			return null;
		}
		String path = getFolderPathByType(schemeType);
		return readReportSchemeList(path, schemeType, containReport, containDel);
	}

	/**
	 * 根据路径读取报表方案清单
	 * @param rptSchemePath 方案清单所在的文件夹路径
	 * @param schemeType 方案类型
	 * @param containReport 是否含有报表
	 * @param containDel 是否包含已删除的方案
	 * @return 报表方案清单
	 */
	public static ReportData readReportSchemeList(String rptSchemePath, String schemeType, boolean containReport, boolean containDel) {
		ReportData result = loadReportSchemeList(rptSchemePath, schemeType, containReport, containDel);
		// Every scheme loaded this way is marked systemed, whatever its type, because the list
		// file never stores that flag.
		setSystem2ReportSchemeItem(result.getItems(result, ReportSchemeItem.class), true);
		return result;
	}
	
	/**
	 * 读取用户方案清单
	 * @param containReport 是否读取具体的方案内容
	 * @param containDel 是否包含删除的方案
	 * @return 用户报表方案清单
	 */
	public static ReportData readUserReportSchemeList(boolean containReport, boolean containDel){
		// Always reads the user report folder under the type name "用户方案", so a missing list file
		// gives an empty root with that name.
		ReportData result = loadReportSchemeList(SystemPathInfo.getUserReportPath(), "用户方案", containReport, containDel);
		List<ReportData> reportDatas = result.getItemList();
		List<ReportSchemeItem> needUpReportSchemeItems = new ArrayList<ReportSchemeItem>();
		if(!CollectionUtil.isEmpty(reportDatas)){
			for (ReportData reportData : reportDatas) {
				// Only direct children of the root that are ReportSchemeItem are checked for an
				// upgrade here.
				if(!(reportData instanceof ReportSchemeItem)){
					continue;
				}
				ReportSchemeItem reportSchemeItem = (ReportSchemeItem) reportData;
				// Schemes below version 1 are upgraded in memory when their contents are read. Each
				// is rewritten to its own file, then the list is written once.
				if(containReport && updateReportSchemeVersion(reportSchemeItem)){
					needUpReportSchemeItems.add(reportSchemeItem);
				}
			}
		}
		if(!CollectionUtil.isEmpty(needUpReportSchemeItems)){
			for (ReportSchemeItem reportSchemeItem : needUpReportSchemeItems) {
				writeReportScheme(reportSchemeItem);
			}
			// The list is written once after all the upgraded scheme files, and only if at least
			// one scheme was upgraded.
			writeReportSchemeList(result);
		}
		// User schemes are marked not systemed, and isUserScheme later reads that as true.
		setSystem2ReportSchemeItem(result.getItems(result, ReportSchemeItem.class), false);
		return result;
	}
	
	/**
	 * 更新用户方案
	 * @param reportSchemeItem 用户方案项
	 * @return 是否需要更新
	 */
	public static boolean updateReportSchemeVersion(ReportSchemeItem reportSchemeItem){
		// Example: version 0 becomes 1, every ReportItem child is set checked, and true is
		// returned; version 1 or higher returns false with nothing changed. A scheme with no items
		// still gets version 1 and returns true.
		int version = reportSchemeItem.getVersion();
		if(version < 1){
			reportSchemeItem.setVersion(1);
			List<ReportData> reportItems = reportSchemeItem.getItemList();
			if(!CollectionUtil.isEmpty(reportItems)){
				for (ReportData reportItem : reportItems) {
					if(!(reportItem instanceof ReportItem)){
						continue;
					}
					((ReportItem)reportItem).setChecked(true);
				}
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 标记报表方案是否是系统的
	 * @param schemes 报表方案
	 * @param isSystem 是否是系统的
	 */
	public static void setSystem2ReportSchemeItem(List<ReportSchemeItem> schemes, boolean isSystem){
		// A null or empty list does nothing.
		if(CollectionUtil.isEmpty(schemes)){
			return;
		}
		for (ReportSchemeItem reportSchemeItem : schemes) {
			reportSchemeItem.setSystemed(isSystem);
		}
	}

	/**
	 * 读取报表方案清单
	 * @param path 方案清单所在的文件夹路径
	 * @param schemeType 方案类型
	 * @param containReport 是否包含报表的具体内容
	 * @param containDel 是否包含已删除的方案
	 * @return 报表方案的固定清单
	 */
	private static ReportData loadReportSchemeList(String path, String schemeType, boolean containReport, boolean containDel) {
		ConfigAssistant ca = getSchemeListConfigAssistant();
		// The list file sits directly in the type folder, not in the SCHEME subfolder.
		String fileName = path + "schemeList.xml";
		File file = new File(fileName);
		// A missing list file gives an empty root named after the type, so writeReportSchemeList
		// can later map it back to the same folder by that name.
		if (!file.exists()) {
			ReportData reportData = new ReportData();
			reportData.setName(schemeType);
			return reportData;
		}
		ReportData result = (ReportData) ca.readConfig(fileName);
		// Deleted schemes are removed before the fill step, so their .mrs files are never read.
		if(!containDel){
			List<ReportData> itemList = result.getItemList();
			removeDeletedScheme(itemList);
		}
		if (containReport) {
			List<ReportSchemeItem> schemes = result.getItems(result, ReportSchemeItem.class);
			fillReportItem2Scheme(schemes);
		}
		return result;
	}
	
	/**
	 * 移除已被删除的系统方案项
	 * @param schemes 方案集合
	 */
	public static void removeDeletedScheme(List<ReportData> schemes){
		if(CollectionUtil.isEmpty(schemes)){
			return;
		}
		// Names come from the deleted-system-scheme backup, and matching is by name only, so any
		// scheme in the list with a backed-up name is removed.
		List<ReportSchemeItem> delSysSchemes = readBackupDelSysScheme();
		if(CollectionUtil.isEmpty(delSysSchemes)){
			return;
		}
		List<String> delSchemeNames = CollectionUtil.getFieldList(delSysSchemes, "name", String.class);
		
		doRemoveDelScheme(schemes, delSchemeNames);
	}
	
	/**
	 * 执行删除方案
	 * @param schemes 方案集合
	 * @param delSchemeNames 需要删除的方案名集合
	 */
	private static void doRemoveDelScheme(List<ReportData> schemes, List<String> delSchemeNames){
		Iterator<ReportData> iterator = schemes.iterator();
		while(iterator.hasNext()){
			ReportData next = iterator.next();
			// Entries that are not schemes are groups: the walk recurses into their children and
			// keeps the group even if it ends up empty.
			if(!(next instanceof ReportSchemeItem)){
				doRemoveDelScheme(next.getItemList(), delSchemeNames);
				continue;
			}
			if(delSchemeNames.contains(next.getName())){
				// Removal goes through the iterator, so the list can shrink during the walk
				// without breaking the loop.
				iterator.remove();
			}
		}
	}

	/**
	 * 给方案填充明细项内容
	 * @param schemes 方案集合
	 */
	public static void fillReportItem2Scheme(List<ReportSchemeItem> schemes) {
		if (CollectionUtil.isEmpty(schemes)) {
			return;
		}
		for (ReportSchemeItem scheme : schemes) {
			// The remark picks the type folder and the name picks the file, so a scheme whose file
			// is missing gets null passed to addItems.
			List<ReportItem> reportItems = readReportItemByType(scheme.getRemark(), scheme.getName());
			scheme.addItems(reportItems);
		}
	}

	/**
	 * 将报表方案数据库写出至本地文件
	 * @param reportSchemeDB 报表方案数据库
	 **/
	public static void writeReportSchemeList(ReportData reportSchemeDB) {
		String name = reportSchemeDB.getName();
		// A stripped copy is saved instead of the live tree, so filled report items and runtime
		// flags never reach schemeList.xml.
		ReportData cloneDB = copyReportSchemeDB(reportSchemeDB);
		if(cloneDB == null){
			return;
		}
		ConfigAssistant ca = getSchemeListConfigAssistant();
		// The root's name serves as the scheme type that picks the folder, so the root must be
		// named after its type, as loadReportSchemeList makes sure.
		String fileName = getFolderPathByType(name) + "schemeList.xml";
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			ca.saveToXML(cloneDB, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 复制报表方案数据库
	 * @param reportSchemeDB 方案数据库
	 * @return 复制后的报表方案数据库
	 */
	private static ReportData copyReportSchemeDB(ReportData reportSchemeDB){
		ReportData cloneSchemeDB = new ReportData();
		cloneSchemeDB.setName(reportSchemeDB.getName());
		cloneSchemeDB.setRemark(reportSchemeDB.getRemark());
		List<ReportData> itemList = reportSchemeDB.getItemList();
		if(CollectionUtil.isEmpty(itemList)){
			return cloneSchemeDB;
		}
		for (ReportData item : itemList) {
			if(item instanceof ReportSchemeItem){
				cloneSchemeDB.addItem(cloneReportSchemeItem((ReportSchemeItem) item));
			}else{
				// Empty groups are left out of the saved list.
				if(!item.isEmpty()){
					cloneSchemeDB.addItem(copyReportSchemeDB(item));
				}
			}
		}
    	return cloneSchemeDB;
	}
	
	/**
	 * 复制报表方案项
	 * @param item 需要复制的报表方案项
	 * @return 报表方案数据
	 */
	private static ReportData cloneReportSchemeItem(ReportSchemeItem item){
		ReportSchemeItem rptItem = new ReportSchemeItem();
		rptItem.setName(item.getName());
		rptItem.setRemark(item.getRemark());
		rptItem.setVersion(item.getVersion());
		// The copy keeps no item list, so a scheme's report items live only in its own .mrs file.
		rptItem.setItemList(null);
		return rptItem;
	}

	/**
	 * 判断是否是用户创建的方案
	 * @param reportData 报表数据信息
	 * @return 是否是用户创建的方案
	 */
	public static boolean isUserScheme(ReportData reportData) {
		if (reportData == null) {
			return false;
		}
		if (reportData instanceof ReportSchemeItem) {
			// True only for a ReportSchemeItem whose systemed flag is false; groups and null give
			// false.
			return !((ReportSchemeItem) reportData).isSystemed();
		}
		return false;
	}

	/**
	 * 从文件中构建导入报表方案数据项
	 * @param file 方案文件对象
	 * @param importList 导入报表方案数据项集合
	 */
	public static void buildImportList(File file, List<ReportSchemeItem> importList) {
		String ext = FileUtil.getFileExtension(file);
		String path = file.getPath();
		// Each imported scheme is turned into a user scheme (not systemed, not a project scheme,
		// remark "用户方案"), so later writes go to the user report folder; any other extension adds
		// nothing.
		if (".mrs".equals(ext)) { // 单个方案导入
			ReportSchemeItem item = readReportSchemeItem(path);
			item.setSystemed(false);
			item.setProjectScheme(false);
			item.setRemark("用户方案");
			importList.add(item);
		} else if (".schs".equals(ext)) { // 多个方案导入
			// A .schs file holds a list of schemes in the form exportSchemes writes; an empty or
			// missing file adds nothing.
			List<ReportSchemeItem> items = readReportSchemeItems(path);
			if (CollectionUtil.isEmpty(items)) {
				return;
			}
			for (ReportSchemeItem item : items) {
				item.setSystemed(false);
				item.setProjectScheme(false);
				item.setRemark("用户方案");
				importList.add(item);
			}
		}
	}

	/**
	 * 获取指定类型的所有方案文件
	 * @param schemeType 方案类型
	 * @return 所有方案文件
	 */
	public static File[] getSchemeFiles(String schemeType) {
		if (StringUtil.isStringEmptyOrNull(schemeType)) {
			return null;
		}
		String path = getFolderPathByType(schemeType) + SCHEME + File.separator;
		File folder = new File(path);
		// Only .mrs files are listed, and File.listFiles returns null when the folder does not
		// exist.
		File[] schemeFiles = folder.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".mrs");
			}
		});
		return schemeFiles;
	}

	/**
	 * 判断指定类型的方案是否已经存在
	 * @param schemeName 方案名字
	 * @param schemeType 方案类型
	 * @return 是否已经存在
	 */
	public static boolean isSchemeNameExist(String schemeName, String schemeType) {
		File[] schemeFiles = getSchemeFiles(schemeType);
		if(CollectionUtil.isEmpty(schemeFiles)){
			return false;
		}
		boolean result = false;
		for (File file : schemeFiles) {
			// Case is ignored, so the name "A" matches an existing "a.mrs".
			if(file.getName().equalsIgnoreCase(schemeName+".mrs")){
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 获取和当前方案元素同级的根节点对象
	 * @param scheme 当前方案对象
	 * @return 根节点
	 */
	public static ReportData getRootReportDataByType(ReportSchemeItem scheme){
		if(scheme == null){
			return null;
		}
		String schemeType = scheme.getRemark();
		ReportData parent = scheme.getParent();
		if(StringUtil.isStringEmptyOrNull(schemeType) || parent == null){
			return null;
		}
		String name = parent.getName();
		// The walk climbs the parents until one is named after the scheme type, which is the root
		// that a list load creates for that type.
		while(!schemeType.equals(name)){
			parent = parent.getParent();
			name = parent.getName();
		}
		return parent;
	}
	
	/**
	 * 重命名方案
	 * @param scheme 方案对象
	 * @param newSchemeName 新的方案名
	 */
	public static void renameScheme(ReportSchemeItem scheme, String newSchemeName){
		if(scheme == null){
			return;
		}
		String schemeType = scheme.getRemark();
		String oldSchemeName = scheme.getName();
		// The old file is deleted before the renamed scheme is written, and then the matching
		// entry is renamed in a fresh read of the list.
		deleteScheme2Disk(schemeType, oldSchemeName);
		scheme.setName(newSchemeName);
		writeReportScheme(scheme);
		// The list is reread with deleted entries kept, so rewriting it loses none of the hidden
		// system schemes.
		ReportData reportSchemeList = ReportSchemeUtil.readReportSchemeListByType(schemeType, false, true);
		ReportSchemeItem findScheme = reportSchemeList.getChildrenByClass(ReportSchemeItem.class, oldSchemeName);
		if(findScheme == null){
			return;
		}
		findScheme.setName(newSchemeName);
		ReportSchemeUtil.writeReportSchemeList(reportSchemeList);
	}
	
	/**
	 * 删除方案
	 * @param scheme 方案对象
	 */
	public static void deleteScheme(ReportSchemeItem scheme){
		if(scheme == null){
			return;
		}
		String schemeType = scheme.getRemark();
		String schemeName = scheme.getName();
		if("用户方案".equals(schemeType)){ // 用户方案,从磁盘上删除
			deleteScheme2Disk(schemeType, schemeName);
		}
		ReportData parent = scheme.getParent();
		// The scheme is taken out of the caller's in-memory tree before the list file is read
		// again.
		parent.deleteItem(scheme); // 从内存中删除
		// Deleted entries are kept in this read, so the rewrite below drops only what this method
		// removes.
		ReportData reportSchemeList = ReportSchemeUtil.readReportSchemeListByType(schemeType, false, true);
		ReportSchemeItem findScheme = reportSchemeList.getChildrenByClass(ReportSchemeItem.class, schemeName);
		if(findScheme == null){
			return;
		}
		if("用户方案".equals(schemeType)){
			reportSchemeList.deleteItem(findScheme);
		}else{ // 系统方案,非真实删除,只做备份
			// A system scheme stays in the list file and on disk; it is added to the backup, which
			// hides it from later loads that pass containDel false.
			backupDelSysScheme(findScheme);
		}
		ReportSchemeUtil.writeReportSchemeList(reportSchemeList);
	}
	
	/**
	 * 备份删除的系统方案
	 * @param scheme 需要备份的系统方案
	 */
	@SuppressWarnings("unchecked")
	public static void backupDelSysScheme(ReportSchemeItem scheme){
        ConfigAssistant ca = getSchemeListConfigAssistant();
        String path = SystemPathInfo.getUserDelReportInfoPath();
        List<ReportSchemeItem> schemeItems = null;
        File file = new File(path);
        // Existing backup entries are read first and the new one is appended, so the file keeps
        // growing, and deleting the same scheme twice adds it twice.
        if(file.exists()){
            schemeItems = (List<ReportSchemeItem>) ca.readConfig(path);
        }
        if(CollectionUtil.isEmpty(schemeItems)){
            schemeItems = new ArrayList<ReportSchemeItem>();
        }
        schemeItems.add(scheme);
        
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            ca.saveToXML(schemeItems, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 保存备份被删除的系统方案列表
	 * @param schemes 被删除的系统方案列表
	 */
	public static void saveBackupDelSysScheme(List<ReportSchemeItem> schemes){
	    // An empty list writes nothing, so it cannot clear the backup; delBackupSysSchemeFile does
	    // that.
	    if(CollectionUtil.isEmpty(schemes)){
	        return;
	    }
        ConfigAssistant ca = getSchemeListConfigAssistant();
        String path = SystemPathInfo.getUserDelReportInfoPath();
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            ca.saveToXML(schemes, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 读取备份的被删除的系统方案
	 * @return 备份的被删除的系统方案集合
	 */
	@SuppressWarnings("unchecked")
    public static List<ReportSchemeItem> readBackupDelSysScheme(){
	    String path = SystemPathInfo.getUserDelReportInfoPath();
	    File file = new File(path);
	    // A missing or empty file gives an empty list, never null.
	    if(!FileUtil.fileExist(file)){
	        return new ArrayList<ReportSchemeItem>();
	    }
	    ConfigAssistant ca = getSchemeListConfigAssistant();
	    List<ReportSchemeItem> schemeItems = (List<ReportSchemeItem>) ca.readConfig(path);
	    if(CollectionUtil.isEmpty(schemeItems)){
	        schemeItems = new ArrayList<ReportSchemeItem>();
	    }
	    return schemeItems;
	}
	
	/**
	 * 删除备份系统方案的文件
	 */
	public static void delBackupSysSchemeFile(){
	    File file = new File(SystemPathInfo.getUserDelReportInfoPath());
	    if(file.exists()){
	        file.delete();
	    }
	}
	
	/**
	 * 从磁盘上删除指定的方案
	 * @param schemeType 方案类型
	 * @param schemeName 方案名
	 */
	private static void deleteScheme2Disk(String schemeType, String schemeName){
		String folderPath = ReportSchemeUtil.getFolderPathByType(schemeType);
		// Uses the same path rule as writeReportScheme: type folder, SCHEME subfolder, then the
		// name plus .mrs.
		String path = folderPath + ReportSchemeUtil.SCHEME + schemeName + ".mrs";
		File oldFile = new File(path );
		if(oldFile.exists()){
			oldFile.delete();
		}
	}
	
	/**
	 * 导出方案集合到指定路径
	 * @param schemes 方案集合
	 * @param filePath 导出路径
	 * @return 是否导出成功
	 */
	public static boolean exportSchemes(List<ReportSchemeItem> schemes, String filePath){
		if(StringUtil.isStringEmptyOrNull(filePath)){
			return false;
		}
		// Uses the scheme-file mapping so that readReportSchemeItems can read the export back;
		// returns false for an empty path or an I/O failure.
		ConfigAssistant ca = getSchemeFileConfigAssistant();
		File file = new File(filePath);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			ca.saveToXML(schemes, filePath);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
