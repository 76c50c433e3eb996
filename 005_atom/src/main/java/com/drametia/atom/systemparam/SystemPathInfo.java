/*
 * Builds paths by chaining root getters: getWorkBenchPath feeds getAreaWorkBenchPath, which in
 * turn feeds the system, cost-quota and report roots, while user paths branch from
 * getUserDataFilePath. The private dir helper does the joining, and the file getters append names
 * to its results. Nothing is cached and no directory is created, because every call reads the
 * user.dir property again and rebuilds the string. Only getDefaultWorkCatalog reads the file
 * system.
 */
package com.drametia.atom.systemparam;

import com.drametia.atom.constants.file.FilePath;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Description:系统路径信息。
 * <p>
 * 程序目录（工作台目录）为启动时的当前目录；系统数据放在程序目录下，用户数据放在其下的 UserData 目录。
 * 以目录为结果的方法（除 getWorkBenchPath、getPolicyFilePath 外）都以文件分隔符结尾，调用方可直接拼接文件名。
 */
public class SystemPathInfo {

	/**
	 * Platform separator (a backslash on Windows, a slash elsewhere), appended by dir after every
	 * segment.
	 */
	private static final String SEP = File.separator;

	/** 费用定额下的限价政策目录 */
	private static final String PRICE_FIX_PATH = "限价政策";

	/** 用户下浮率文件目录 */
	private static final String ADJUST_RATE_PATH = "下浮率";

	/** 费用定额下的政策文件目录 */
	private static final String POLICY_PATH = "政策文件";

	/** 费用定额下的调查信息目录 */
	private static final String SURVEY_PATH = "surveys";

	/** 费用定额下的默认精度设置文件 */
	private static final String PRECISION_SETTING_FILE = "project/precision/default.xml";

	/** 费用定额下的默认单位精度设置文件 */
	private static final String UNIT_PRECISION_SETTING_FILE = "project/precision/unitPrecision.xml";

	/** 用户保存的默认精度文件 */
	private static final String DEF_PRECISION_FILE = "defaulPrecision.xml";

	private static final String MIN_FEE_RATE_LIST_FILE = "下浮率列表.txt";

	private static final String PRICE_FIX_LIST_FILE = "限价列表.txt";

	/** 默认的工程文件目录名称 */
	private static final String DEFAULT_WORK_CATALOG = "工程文件";

	private SystemPathInfo() {
	}

	/**
	 * Joins parent and names. It adds a separator after parent only if parent does not already end
	 * in the separator or '/', and it always adds one after each name. On Linux, dir("/opt/app",
	 * "a", "b") gives "/opt/app/a/b/", and dir("/opt/app/") gives "/opt/app/" unchanged. A name
	 * that contains its own separators is copied as it is.
	 */
	private static String dir(String parent, String... names) {
		StringBuilder sb = new StringBuilder(parent);
		if (!parent.endsWith(SEP) && !parent.endsWith("/")) {
			sb.append(SEP);
		}
		for (String name : names) {
			sb.append(name).append(SEP);
		}
		return sb.toString();
	}

	/**
	 * 程序（工作台）目录，即启动时的当前目录，不带结尾分隔符。
	 */
	public static String getWorkBenchPath() {
		return System.getProperty("user.dir");
	}

	/**
	 * 地区程序目录，以分隔符结尾。
	 */
	public static String getAreaWorkBenchPath() {
		return dir(getWorkBenchPath());
	}

	/** 系统数据目录 SystemData */
	public static String getSystemDataFilePath() {
		return dir(getAreaWorkBenchPath(), FilePath.SYSTEM_DATA_PATH);
	}

	/** 用户数据目录 UserData */
	public static String getUserDataFilePath() {
		// Starts from getWorkBenchPath rather than the area path, but dir adds the missing
		// separator, so both starting points give the same result.
		return dir(getWorkBenchPath(), FilePath.USER_DATA_PATH);
	}

	/** 临时文件目录 */
	public static String getSystemTmpFilePath() {
		return dir(getWorkBenchPath(), FilePath.TEMP_PATH);
	}

	/** 费用定额根目录 */
	public static String getCostQuatoFilePath() {
		return dir(getAreaWorkBenchPath(), FilePath.COSTQUOTAFILE);
	}

	/** 报告期（月份信息）文件目录 */
	public static String getMonthFilePath() {
		return dir(getAreaWorkBenchPath(), FilePath.MONTH_PATH);
	}

	/** 报告期文件的归档包 */
	public static String getPigonholePath() {
		// A file path, not a directory: the month-path name plus .zip directly under the user data
		// directory, with no trailing separator.
		return getUserDataFilePath() + FilePath.MONTH_PATH + ".zip";
	}

	/** 品牌价文件目录 */
	public static String getBrandFilePath() {
		return dir(getAreaWorkBenchPath(), FilePath.BRAND_PATH);
	}

	/** 系统编制说明模板目录 */
	public static String getDescriptionFilePath() {
		return dir(getAreaWorkBenchPath(), FilePath.DESCRIPTION_PATH);
	}

	/** 用户编制说明模板目录 */
	public static String getUserDescriptionFilePath() {
		return dir(getUserDataFilePath(), FilePath.DESCRIPTION_PATH);
	}

	/** 降效数据文件 */
	public static String getFallEffectFilePath() {
		// A file path: the area path already ends in a separator, so the file name is appended
		// without dir.
		return getAreaWorkBenchPath() + FilePath.FALLEFFECTDB4OFILE;
	}

	/** 公式图片目录 */
	public static String getFormulaFilePath() {
		return dir(getAreaWorkBenchPath(), FilePath.FORMULA_IMAGE_PATH);
	}

	/** 经济指标模板文件 */
	public static String getJJZBFilePath() {
		return getSystemDataFilePath() + "JJZB.xls";
	}

	/** 业绩备案导出根目录 */
	public static String getYJBAFilePath() {
		return dir(getUserDataFilePath(), "业绩备案");
	}

	/** excel 导入配置目录 */
	public static String getImportXlsFilePath() {
		return dir(getSystemDataFilePath(), FilePath.EXCEL_CONFIG);
	}

	/** 系统定额替换方案目录 */
	public static String getQuotaReplaceSchemeFolder() {
		return dir(getSystemDataFilePath(), FilePath.QUOTA_REPLACE_SCHEME);
	}

	/** 用户定额替换方案目录 */
	public static String getUserQuotaReplaceSchemeFolder() {
		return dir(getUserDataFilePath(), FilePath.QUOTA_REPLACE_SCHEME);
	}

	/** 报表根目录 */
	public static String getReportRootDir() {
		return dir(getAreaWorkBenchPath(), "report");
	}

	/** 用户报表和用户报表方案所在的目录，用户报表在其下的 userReport 目录 */
	public static String getUserReportPath() {
		// Uses the same folder name as getReportRootDir, and both roots resolve to the program
		// directory, so the two methods return the same string.
		return dir(getWorkBenchPath(), "report");
	}

	/** 被删除的系统报表方案的备份文件 */
	public static String getUserDelReportInfoPath() {
		return getUserReportPath() + "delReportInfo.xml";
	}

	public static String get08ReportPath() {
		return dir(getReportRootDir(), "08清单");
	}

	public static String get13ReportPath() {
		return dir(getReportRootDir(), "13清单");
	}

	public static String getQuotaDBReportPath() {
		return dir(getReportRootDir(), "定额计价");
	}

	/**
	 * 费率调整方案的用户目录
	 * 
	 * @param subPath 用户数据目录下的相对路径，如“费率调整方案/值调整/用户”
	 */
	public static String getFeeRateSchemeFilePathUser(String subPath) {
		// subPath may span several levels. dir copies it as given and adds only one trailing
		// separator, so forward slashes inside subPath are kept.
		return dir(getUserDataFilePath(), subPath);
	}

	/**
	 * 发包价费用表目录
	 * 
	 * @param isSystem true 系统目录，false 用户目录
	 */
	public static String getFBJFilePath(boolean isSystem) {
		return dir(isSystem ? getAreaWorkBenchPath() : getUserDataFilePath(), FilePath.FBJ_PATH);
	}

	/** 费用定额下的调查信息目录 */
	public static String getSurveyFilePath(String costQuotaName) {
		// Nests the cost-quota name and then the surveys folder under the cost-quota root; for a
		// name Q the result is <root>/Q/surveys/ with a trailing separator.
		return dir(getCostQuatoFilePath(), costQuotaName, SURVEY_PATH);
	}

	/** 用户保存的调查信息目录 */
	public static String getUserSurveyFilePath(String costQuotaName) {
		return dir(getUserDataFilePath(), FilePath.COSTQUOTAFILE, costQuotaName, SURVEY_PATH);
	}

	/** 费用定额的政策文件目录，不带结尾分隔符 */
	public static String getPolicyFilePath(String costQuotaName) {
		// Joined by hand rather than through dir, so callers must add a separator before they
		// append a file name.
		return getCostQuatoFilePath() + costQuotaName + SEP + POLICY_PATH;
	}

	/** 费用定额的默认精度设置文件 */
	public static String getPrecisionSettingFilePath(String costQuotaName) {
		// The relative file path is appended with its forward slashes unchanged, so on Windows the
		// result mixes both kinds of separator.
		return dir(getCostQuatoFilePath(), costQuotaName) + PRECISION_SETTING_FILE;
	}

	/** 用户设为默认的精度设置文件 */
	public static String getDefPrecisionSettingFilePath(String costQuotaName) {
		return dir(getUserDataFilePath(), FilePath.COSTQUOTAFILE, costQuotaName) + DEF_PRECISION_FILE;
	}

	/** 费用定额的默认单位精度设置文件 */
	public static String getUnitPreSettingFilePath(String costQuotaName) {
		return dir(getCostQuatoFilePath(), costQuotaName) + UNIT_PRECISION_SETTING_FILE;
	}

	/** 共享的限价政策目录（费用定额根目录下） */
	public static String getCommonPriceFixFilePath() {
		return dir(getCostQuatoFilePath(), PRICE_FIX_PATH);
	}

	/** 放入后由程序复制到用户限价和下浮率目录的共享限价政策目录 */
	public static String getUserCommonPriceFixFilePath() {
		return dir(getUserDataFilePath(), "共享", PRICE_FIX_PATH);
	}

	/** 用户限价文件目录 */
	public static String getUserPriceFixFilePath() {
		return dir(getUserDataFilePath(), PRICE_FIX_PATH);
	}

	/** 用户下浮率文件目录 */
	public static String getUserAdjustRateFilePath() {
		return dir(getUserDataFilePath(), ADJUST_RATE_PATH);
	}

	/** 费用定额的系统限价目录 */
	public static String getSysPriceFixFilePath(String costName) {
		return dir(getCostQuatoFilePath(), costName, PRICE_FIX_PATH);
	}

	/** 费用定额的用户限价目录 */
	public static String getUserPriceFixFilePath(String costName) {
		return dir(getUserDataFilePath(), FilePath.COSTQUOTAFILE, costName, PRICE_FIX_PATH);
	}

	/** 下浮率文件名列表（每行一个） */
	public static String getDefaultMinFeeRatePath(String costName, boolean isSystem) {
		// isSystem picks the directory through getFilePath, and the list file name is then
		// appended to that separator-terminated path.
		return getFilePath(costName, isSystem) + MIN_FEE_RATE_LIST_FILE;
	}

	/** 限价文件名列表（每行一个） */
	public static String getDefaultPriceFixListPath(String costName, boolean isSystem) {
		return getFilePath(costName, isSystem) + PRICE_FIX_LIST_FILE;
	}

	private static String getFilePath(String costName, boolean isSystem) {
		return isSystem ? getSysPriceFixFilePath(costName) : getUserPriceFixFilePath(costName);
	}

	/**
	 * orb.conf 所在目录
	 * 
	 * @param isWorkbench true 取程序的系统参数目录，false 取用户数据目录
	 */
	public static String getOrbConfigFilePath(boolean isWorkbench) {
		// The false branch returns the user data directory itself, with no config subfolder added.
		return isWorkbench ? dir(getWorkBenchPath(), FilePath.CONFIG_PATH) : getUserDataFilePath();
	}

	/**
	 * 默认的工程文件目录：用户数据目录下 defaultws.txt 中记录的目录，没有记录时为程序目录下的“工程文件”。
	 */
	public static String getDefaultWorkCatalog() {
		// new File(parent, child) joins the two parts even though the parent already ends in a
		// separator.
		File file = new File(getUserDataFilePath(), FilePath.PRJ_DEFAULT_SAVE_PATH);
		// A missing file, or a directory with that name, falls through to the default folder, and
		// so do read errors and blank content.
		if (file.isFile()) {
			try {
				// Reads the whole file as UTF-8 and trims it, so surrounding whitespace and a
				// trailing newline are ignored and the rest is taken as one path.
				String path = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
				if (!path.isEmpty()) {
					return path;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return getDefaultWorkCatalog(DEFAULT_WORK_CATALOG);
	}

	/**
	 * 程序目录下指定名称的工作目录
	 */
	public static String getDefaultWorkCatalog(String directoryName) {
		// Joins through File, so unlike the dir-based getters the result has no trailing
		// separator.
		return new File(getWorkBenchPath(), directoryName).getPath();
	}
}
