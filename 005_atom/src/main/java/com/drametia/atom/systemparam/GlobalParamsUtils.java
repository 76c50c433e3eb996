/*
 * Typed read and write helpers for named settings, all going through the GlobalParams singleton.
 * Readers fetch a raw string, then turn it into a boolean, int or string, and fall back to a
 * GlobalParamsDefaultValue constant or a fixed literal when the key is missing. Writers turn
 * values into strings and call setProperty or setBoolParam, and each of those calls rewrites the
 * settings file. The quota-spec helpers share one private lookup from specialty name to property
 * key.
 */
package com.drametia.atom.systemparam;

import com.drametia.support.tools.StringUtil;

import java.io.File;

/**
 * Stateless: every method is static and keeps nothing between calls.
 */
public class GlobalParamsUtils {

	/**
	 * 保存备份配置信息
	 * 
	 * @param isBackup
	 *            备份标志
	 * @param backupCount
	 *            备份文件个数
	 * @param isHistoryBak
	 * @param backupType
	 *            备份类型
	 * @param userBackPath
	 *            备份到用户指定文件夹路径
	 */
	public static void saveBackupConfig(boolean isBackup, int backupCount, boolean isHistoryBak,
			int backupType, String userBackPath) {
		GlobalParams p = GlobalParams.getParams();
		// Each of these calls saves the file, so saving one backup setup writes it five times.
		p.setProperty("IS_BACKUP", String.valueOf(isBackup));
		p.setProperty("BACKUP_COUNT", String.valueOf(backupCount));
		p.setProperty("IS_HISTORY_BACKUP", String.valueOf(isHistoryBak));
		p.setProperty("BACKUP_TYPE", String.valueOf(backupType));
		// An empty or null path removes BACKUP_PATH, so getUserBackupPath then returns "".
		if (userBackPath != null && !"".equals(userBackPath)) {
			p.setProperty("BACKUP_PATH", userBackPath);
		} else {
			p.deleteProperty("BACKUP_PATH");
		}
	}

	/**
	 * 保存系统配置信息：
	 * 	撤销次数设置：标志、步数
	 */
	public static void saveRedoStepsConfig(boolean isRedo, int redoSteps){
		GlobalParams param = GlobalParams.getParams();
		param.setProperty("REDO_FLAG", String.valueOf(isRedo));
		param.setProperty("REDO_STEP", String.valueOf(redoSteps));
	}

	/**
	 * 备份文件标示是否启用
	 * 
	 * @return 备份标志
	 */
	public static boolean isBackupFunctionStart() {
		GlobalParams p = GlobalParams.getParams();
		String backupFlag = p.getProperty("IS_BACKUP");
		// Boolean.parseBoolean differs from getBoolParam on an empty value: a stored "" gives
		// false here, while getBoolParam("IS_BACKUP") would give its default true.
		if (backupFlag != null) {
			return Boolean.parseBoolean(backupFlag);
		} else {
			return GlobalParamsDefaultValue.DEFAULT_BACKUP_FLAG;
		}
	}
	//启动备份功能
	public static void setBackupFunctionStart(boolean start){
		GlobalParams p = GlobalParams.getParams();
		p.setBoolParam("IS_BACKUP", start);
	}


	/**
	 * 取得历史备份标志
	 * 
	 * @return
	 */
	public static boolean isHistoryBackup() {
		GlobalParams p = GlobalParams.getParams();
		String isHistoryBak = p.getProperty("IS_HISTORY_BACKUP");
		if (isHistoryBak != null) {
			return Boolean.parseBoolean(isHistoryBak);
		} else {
			return GlobalParamsDefaultValue.DEFAULT_HISTORY_BACK;
		}
	}

	/**
	 * 备份文件个数
	 * 
	 * @return 备份文件个数
	 */
	public static int getBackupCount() {
		GlobalParams p = GlobalParams.getParams();
		String backupCount = p.getProperty("BACKUP_COUNT");
		if (backupCount != null) {
			// Integer.parseInt throws NumberFormatException for a non-numeric or empty stored
			// value; only a missing key falls back to the default.
			return Integer.parseInt(backupCount);
		} else {
			return GlobalParamsDefaultValue.DEFAULT_BACKUP_COUNT;
		}
	}

	/**
	 * 获得系统最大同时能打开工程的数量
	 * @return
	 */
	public static int getMaxOpenPrjCount() {
		GlobalParams p = GlobalParams.getParams();
		String maxOpenPrj = p.getProperty("MAX_OPEN_COUNT");
		if (maxOpenPrj != null) {
			return Integer.parseInt(maxOpenPrj);
		} else {
			return GlobalParamsDefaultValue.DEFAULT_OPEN_COUNT;
		}
	}

	/**
	 * 获取备份类型
	 * 
	 * @return 备份类型
	 */
	public static int getBackupType() {
		GlobalParams p = GlobalParams.getParams();
		String type = p.getProperty("BACKUP_TYPE");
		if (type != null) {
			// A missing key gives 0, the code for keeping backups beside the source file.
			return Integer.parseInt(type);
		} else {
			return GlobalParamsDefaultValue.BACKUP_TYPE_WITH_FILE;
		}
	}

	/**
	 * 取得指定备份目录的实际目录
	 * 
	 * @return 备份文件目录
	 */
	public static String getUserBackupPath() {
		GlobalParams p = GlobalParams.getParams();
		String path = p.getProperty("BACKUP_PATH");
		// A missing key gives "", so callers can test for an empty result.
		if (path == null) {
			return "";
		}

		// The separator is added only when it is missing; with "/" as the separator, "/data/bak"
		// becomes "/data/bak/", and "/data/bak/" is returned as it is.
		if (path.endsWith(File.separator)) {
			return path;
		}
		return path + File.separator;
	}

	/**
	 * Redo功能标示是否启用
	 * 
	 * @return Redo标志
	 */
	public static boolean isRedoFunctionStart() {
		GlobalParams p = GlobalParams.getParams();
		String backupFlag = p.getProperty("REDO_FLAG");
		if (backupFlag != null) {
			return Boolean.parseBoolean(backupFlag);
		} else {
			return GlobalParamsDefaultValue.DEFAULT_REDO_FLAG;
		}
	}


	/**
	 * Redo步数
	 * 
	 * @return Redo步数
	 */
	public static int getRedoSteps() {
		GlobalParams p = GlobalParams.getParams();
		String backupCount = p.getProperty("REDO_STEP");
		if (backupCount != null) {
			return Integer.parseInt(backupCount);
		} else {
			return GlobalParamsDefaultValue.DEFAULT_REDO_STEP;
		}
	}

	/**
	 * 保存自动保存配置信息
	 *
	 * @param isAutoSave
	 *            是否启用自动保存功能
	 * @param autoSaveInterval
	 *            自动保存时间
	 */
	public static void saveAutoSaveConfig(boolean isAutoSave, int autoSaveInterval) {
		// The value is read back as minutes by getAutoSaveIntervalMinute.
		GlobalParams.getParams().setProperty("IS_AUTO_SAVE", String.valueOf(isAutoSave));
		GlobalParams.getParams().setProperty("AUTO_SAVE_INTERVAL", String.valueOf(autoSaveInterval));
	}

	/**
	 * 是否启用自动保存功能
	 *
	 * @return 自动保存标志
	 *
	 */
	public static boolean isStartAutoSaveFunction() {
		String autoSaveFlag = GlobalParams.getParams().getProperty("IS_AUTO_SAVE");
		if (autoSaveFlag != null) {
			return Boolean.parseBoolean(autoSaveFlag);
		} else {
			return GlobalParamsDefaultValue.DEFAULT_AUTO_SAVE_FLAG;
		}
	}
	
	/**
	 * 获取自动保存时间间隔（分钟）
	 * 
	 * @return 自动保存时间间隔（分钟）
	 */
	public static int getAutoSaveIntervalMinute() {
		String autoSaveInterval = GlobalParams.getParams().getProperty("AUTO_SAVE_INTERVAL");
		if (autoSaveInterval != null) {
			return Integer.parseInt(autoSaveInterval);
		} else {
			return GlobalParamsDefaultValue.DEFAULT_AUTO_SAVE_INTERVAL;
		}
	}
	
	
	/**
	 * 保存清单的格式
	 */
	public static void saveProjectFeatureConfig(String type) {
		GlobalParams.getParams().setProperty("LISTING_CHARACTER_STYLE", type);
	}

	/**
	 * 获取清单的格式
	 *
	 * @return 清单的格式
	 */
	public static String getListingFeatureType() {
		String projectFeatureType = GlobalParams.getParams().getProperty("LISTING_CHARACTER_STYLE");
		if (projectFeatureType != null) {
			return projectFeatureType;
		} else {
			// A missing key gives the multi-column style.
			return	GlobalParamsDefaultValue.LISTING_FEATURE_STYLE_MULTI;
		}
	}
	
	/**
	 * 获取清单特征的修改方式
	 *
	 * @return 清单特征的修改方式
	 */
	public static String getListingFeatureEditStyle() {
		String projectFeatureType = GlobalParams.getParams().getProperty("LISTING__FEATURE_EDIT_STYLE");
		if (projectFeatureType != null) {
			return projectFeatureType;
		} else {
			// Reads the LISTING__FEATURE_EDIT_STYLE key; a missing key gives the normal edit
			// style.
			return	GlobalParamsDefaultValue.LISTING_FEATURE_EDIT_STYLE_NORMAL;
		}
	}

	/**
	 * 获取定额特征调整的样式（单行、多行）
	 *
	 * @return 定额特征调整的样式
	 */
	public static String getProjectFallAdjustType() {
		String projectFallAdjustType = GlobalParams.getParams().getProperty("FALL_ADJUST_STYLE");
		if(projectFallAdjustType == null){
			// A missing key gives the single-row style.
			projectFallAdjustType = GlobalParamsDefaultValue.FALL_ADJUST_STYLE_SINGLE;
		}
		return projectFallAdjustType;
	}


	/**
	 * 保存项目关联定额规范对应关系
	 */
	public static void saveQuotaSpecMappingConfig(String specListingType, String specName) {
		String key = getQuotaSpecMappingKey(specListingType);
		// Names with no key mapping are ignored, and nothing is saved.
		if(key != null){
			GlobalParams.getParams().setProperty(key, specName);
		}
	}

	/**
	 * 获取项目关联定额规范对应关系
	 */
	public static String getQuotaSpecMapping(String specListingType) {
		String key = getQuotaSpecMappingKey(specListingType);
		if(key != null){
			// A known specialty with no saved value falls back to the default spec; for example
			// "市政" unset returns DEFAULT_QUOTA_SPEC_MUNICIPAL.
			String specName = GlobalParams.getParams().getProperty(key);
			if(specName != null){
				return specName;
			}else{
				return GlobalParamsDefaultValue.getDefaultQuotaSpec(specListingType);
			}
		}else{
			// An unknown specialty returns "" rather than null, while the default lookup itself
			// would return null for it.
			return "";
		}
	}

	/**
	 * 获取项目关联定额规范配置文件中的key
	 *
	 * @param specListingType
	 * @return
	 */
	private static String getQuotaSpecMappingKey(String specListingType) {
		String key = null;
		// Uses the same five specialty names as getDefaultQuotaSpec; any other name gives null,
		// and a null name throws on equals.
		if(specListingType.equals("土建")){
			key = "QUOTA_SPEC_CONSTRUCT";
		} else if(specListingType.equals("安装")){
			key = "QUOTA_SPEC_INSTALL";
		} else if(specListingType.equals("市政")){
			key = "QUOTA_SPEC_MUNICIPAL";
		}else if(specListingType.equals("修缮")){
			key = "QUOTA_SPEC_REPAIR";
		}else if(specListingType.equals("园林")){
			key = "QUOTA_SPEC_GARDEN";
		}
		return key;
	}

	/**
	 * 获取关闭工程方式（未配置时默认为2）
	 *
	 * @return 关闭工程方式
	 *
	 */
	public static int getCloseProjectType() {
		String closeType = GlobalParams.getParams().getProperty("CLOSE_PROJECT_TYPE");
		if (closeType == null) {
			// With no stored value the close type is 2; a stored value goes through
			// Integer.parseInt and must be numeric.
			return 2;
		} else {
			return Integer.parseInt(closeType);
		}
	}
	
	/**
	 * 设置关闭工程方式
	 */
	public static void setCloseProjectType(int type) {
		  GlobalParams.getParams().setProperty("CLOSE_PROJECT_TYPE", Integer.toString(type));
	}
	

	/**
	 * 导出xml默认保存类型
	 */
	public static void saveXMLDefCostType(String costType) {
		GlobalParams.getParams().setProperty("XML_DEF_COSTTYPE", costType);
	}
	
	/**
	 * 获取导出xml默认保存类型
	 */
	public static String getXMLDefCostType() {
		// No default: a missing key returns null.
		return GlobalParams.getParams().getProperty("XML_DEF_COSTTYPE");
	}
	
	/**
	 * 设置是否记住关闭对话框的选择
	 */
	public static void setRemenberCloseConDialog(Boolean remenber){
		// The argument is unboxed, so a null Boolean throws NullPointerException.
		GlobalParams.getParams().setBoolParam("REMENBER_CLOSE_CONCRETEDIALOG", remenber);
	}
	
	public static boolean getRemenberCloseConDialog(Boolean defaultValue){
		
		return GlobalParams.getParams().getBoolParam("REMENBER_CLOSE_CONCRETEDIALOG", defaultValue);
	}
	
	/**
	 * (取费设置界面)是否忽略 分部信息 云单价
	 */
	public static boolean isIgnoreStepCostQuotas() {
		 
		return GlobalParams.getParams().getBoolParam("IGNORE_STEPCOST_QUOTAS", false);
	}

	/**
	 * (取费设置界面)是否忽略 分部信息 云单价
	 */
	public static void setIgnoreStepCostQuotas(boolean value) {
		 GlobalParams.getParams().setBoolParam("IGNORE_STEPCOST_QUOTAS", value);
	}
	
	/**
	 * 指定取费的默认精度是否已设置
	 */
	public static boolean isSetDefaulPrecision(String costQuotaName) {
		// One flag per cost name: for cost name "A" the key is "SET_DEFAULT_PRECISION_A".
		return GlobalParams.getParams().getBoolParam(
				"SET_DEFAULT_PRECISION_"+costQuotaName
				, false);
	}
	
	/**
	 * 设置指定取费的默认精度标志
	 */
	public static void setDefaulPrecision(String costQuotaName,boolean value) {
		GlobalParams.getParams().setBoolParam("SET_DEFAULT_PRECISION_"+costQuotaName, value);
	}
	
	/**
	 * 设置字符串属性
	 */
	public static void setStringParam(String key,String value) {
		GlobalParams.getParams().setProperty(key, value);
	}
	
	/**
	 * 返回字符串属性，未配置时返回默认值
	 */
	public static String getStringParam(String key,String defaultValue) {
		String property = GlobalParams.getParams().getProperty(key);
		// Only a missing key gives the default; a stored "" is returned as it is.
		return property == null ? defaultValue : property;
	}
	
	/**
	 * 只生成定额
	 */
	public static boolean isOnlyPutQuotas() {
		return GlobalParams.getParams().getBoolParam("ONLY_PUT_QUOTAS", false);
	}

	//设置只生成定额的状态
	public static void setOnlyPutQuotasStatus(boolean value) {
		GlobalParams.getParams().setBoolParam("ONLY_PUT_QUOTAS", value);
	}
	
	/**
	 * 关联规范或简易计税同名定额是否强制选中
	 *
	 * @return
	 */
	public static boolean getQuotaSameNameCheck() {
		return GlobalParams.getParams().getBoolParam("QUOTA_SAMENAME", false);
	}

	/**
	 * 保存重名定额强制选中的配置信息
	 * @param isChecked
	 */
	public static void saveQuotaSameNameCheck(boolean isChecked) {
		GlobalParams p = GlobalParams.getParams();
		p.setProperty("QUOTA_SAMENAME", String.valueOf(isChecked));
	}
	
	/**
	 * 空的清单项的工程量是否生成电子标书
	 * 
	 */
	public static boolean isGenEmpListingGSNo() {
		// Unset or empty defaults to true, unlike most flags here, which default to false.
		return GlobalParams.getParams().getBoolParam("LISTING_GEN_EMPTY_GSNO", true);
	}
	
	
	/**
	 * 判段是否显示工程序号
	 * @return
	 */
	public static boolean isShowListingGSNo() {
		String strGSNoType = GlobalParams.getParams().getProperty("LISTING_GEN_GSNO_STYLE");
		// The flag is derived from the stored style string, which is compared with "工程序号"; there
		// is no separate boolean key.
		return StringUtil.sameStr(strGSNoType, "工程序号");
	}

	/**
	 * 导出标书工程名称#项目名称的配置信息
	 *
	 * @return
	 */
	public static boolean isContainProjectName() {
		return GlobalParams.getParams().getBoolParam("EXPORT_INCLUDE_PROJECTNAME", false);
	}

	/**
	 * 判断是否需要自动升专业
	 *
	 * @return
	 */
	public static boolean isAutoMatchSNCtype()
	{
		return GlobalParams.getParams().getBoolParam("AUTO_MATCH_SJCTYPE", true);
	}

	/**
	 * 设置自动升专业开关
	 */
	public static void setAutoMatchSNCtype(boolean checked)
	{
		GlobalParams.getParams().setBoolParam("AUTO_MATCH_SJCTYPE", checked);
	}

	/**
	 * 是否单表方式打印报表
	 */
	public static Boolean isSingle() {
		// The key itself is a Chinese text label; the primitive result is boxed into a Boolean.
		return GlobalParams.getParams().getBoolParam("单表方式打印报表", false);

	}

	/**
	 * 超专业提示框 的 显示/隐藏
	 *
	 * @return
	 */
	public static Boolean isShowOverrideDialog() {
		// Defaults to true when unset, so the dialog shows until turned off.
		return GlobalParams.getParams().getBoolParam("OVERRIDE_MON_SHOW_DIALOG",true);
	}
	/**
	 * 超专业提示框 的 显示/隐藏
	 */
	public static void setShowOverrideDialog(boolean isShow) {
		GlobalParams.getParams().setBoolParam("OVERRIDE_MON_SHOW_DIALOG", isShow);
	}

	public static Boolean isOverride() {
		return GlobalParams.getParams().getBoolParam("OVERRIDE_MON",true);
	}
	
	/**
	 * 超专业配置开关
	 *
	 */
	public static void setOverride(boolean isOverride) {
		GlobalParams.getParams().setBoolParam("OVERRIDE_MON", isOverride);
	}
	
	/**
	 * @return 单方造价部分的小数位数
	 */
	public static int getMateDecimal(){
		GlobalParams p = GlobalParams.getParams();
		String property = p.getProperty("MATE_DECIMAL");
		if (property != null) {
			return Integer.parseInt(property);
		} else {
			// A missing key gives 4 decimal places; a stored value must parse as an int.
			return 4;
		}
	}

	public static void setMateDecimal(int decimal){
		GlobalParams p = GlobalParams.getParams();
		p.setProperty("MATE_DECIMAL", String.valueOf(decimal));
	}
	
}
