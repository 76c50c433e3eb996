/*
 * Holds the program's system settings in one shared Properties store, loaded from and saved to a
 * properties file (by default SystemParam.properties in the workbench's 系统参数 folder). getParams
 * lazily creates the single instance and loads that file, and setDefSysParamFile points the
 * instance at another file and reloads from it. Every setProperty or deleteProperty rewrites the
 * whole file at once, so memory and disk stay in step. The class also builds web links that carry
 * uid and token as sso query parameters when a token is given, and sets ERP switches from a
 * separate ErpConfig.properties file.
 */
package com.drametia.atom.systemparam;

import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Description:全局系统参数配置类。
 */
public class GlobalParams {
	// 微信商城地址
	private static final String WXMALL_DRAMETIA_CN = "http://wxmall.vendor.example/cdjs/weixin/index.php";
	/** 用于存放全局唯一的GlobalParams实例对象 */
	private static GlobalParams instance;

	public static final String CONFIG_FILE = "SystemParam.properties";
	public static final String HELP_FILE = "海迈云计价平台操作手册.pdf";
	public static final String ZJTCN_PATH = "http://fj.zjtcn.com/";
	public static final String WEIBO_PATH = "http://e.weibo.com/vendorzj/"; // 微博
	public static final String TXWEIBO_PATH = "http://t.qq.com/vendorzj2012/"; // 腾讯微博
	private static final String JIAYUAN_PATH = "http://zaojia.vendor.example/"; // 家园主页地址
	public static final String DRAMETIA_MALL_PATH = "http://mall.vendor.example"; // 商城地址
	public static final String TB_PATH = "http://tb.vendor.example/";
	private static final String JIAYUAN_JJ_PATH = JIAYUAN_PATH + "product/list/jj";//造价模块地址
	private static final String VIDEO_JJ_PATH = JIAYUAN_PATH + "product/teaching/jj";//视频介绍地址
	private static final String JIAYUAN_ZS_PATH = JIAYUAN_PATH + "product/list/zs";//样本展示地址

	public static final int REPORTSCHEME_VERSION = 1;// 报表版本号
	/**
	 * Formed once at class load by appending the current calendar year to the fixed start year.
	 */
	public static String COPYRIGHT_YEAR = "2009-"
			+ Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Static, so the instance methods and the static getMaintainAdjSpec all read and write this
	 * same store.
	 */
	private static Properties params = new Properties(); // 存放系统配置信息
	/**
	 * Set by every change and cleared once a load or save finishes without an IOException.
	 */
	private static boolean modified;

	/**
	 * Created on first use by getStdAdjustSet and kept only in memory; nothing here writes it to
	 * the properties file.
	 */
	private static Set<String> stdAdjustSet; // 标准规范装饰企业定额存储集合

	public static final String RULE_DOCS_DIR = "法规文件";
	/**
	 * An instance field, so it is fixed when the instance is built and can then be replaced by
	 * setDefSysParamFile.
	 */
	private File defSysParamFile = new File(new File(SystemPathInfo.getWorkBenchPath(), "系统参数"), CONFIG_FILE); // 系统默认配置文件

	/**
	 * 设置用户自定义的配置文件
	 * 
	 * @param defSysParamFile
	 */
	public static void setDefSysParamFile(File defSysParamFile) {
		// Creates the instance without the default load that getParams does, so the first load
		// comes from the given file.
		if (instance == null) {
			instance = new GlobalParams();
		}
		instance.defSysParamFile = defSysParamFile;
		// The reload clears every value read from the earlier file before reading the new one.
		instance.initDefaultConfig();
	}

	/**
	 * 单例模式，用户GlobalParams单例对象构造
	 */
	private GlobalParams() {
	}

	/**
	 * 单例模式，用户GlobalParams单例对象构造
	 */
	public static GlobalParams getParams() {
		// Only the first call builds the instance and reads the default file; later calls return
		// the same object and its loaded values.
		if (instance == null) {
			instance = new GlobalParams();
			instance.initDefaultConfig();
		}
		return instance;
	}

	/**
	 * 重新加载默认的系统配置文件
	 */
	public void refresh() {
		initConfig(defSysParamFile);
	}

	public File getUserReportsDir() {
		String dir = SystemPathInfo.getWorkBenchPath();
		return FileUtil.build(dir, "report/userReport");
	}

	public void initConfig(File configFile) {
		// Clearing first means a missing file leaves the store empty instead of keeping old
		// values.
		params.clear();
		FileInputStream fis = null;
		try {
			// FileNotFoundException and any IOException are caught here, so callers get no error
			// and just see an empty or partly filled store.
			try {
				fis = new FileInputStream(configFile);
				params.load(fis);
			} catch (FileNotFoundException e) {
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			modified = false;
		} catch (IOException e) {
		}
	}

	/**
	 * 初始化默认的系统配置文件
	 */
	public void initDefaultConfig() {
		initConfig(defSysParamFile);
	}

	/**
	 * 保存默认的系统配置文件
	 */
	public void saveDefaultConfig() {
		File file = defSysParamFile;
		// Creating the parent folders lets the first save on a fresh workbench succeed.
		File parentFile = file.getParentFile();
		if (!parentFile.exists())
			parentFile.mkdirs();
		saveConfig(file);
	}

	/**
	 * 保存 配置文件
	 * @param configFile
	 */
	public void saveConfig(File configFile) {
		FileOutputStream fos = null;
		try {
			try {

				fos = new FileOutputStream(configFile);
				params.store(fos, "Mole ConfigFile");
			} catch (FileNotFoundException e) {
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
			modified = false;
		} catch (IOException e) {
		}
	}

	public String getProperty(String key) {
		return params.getProperty(key);
	}

	public void setProperty(String key, String value) {
		// Properties does not accept null values, so null is stored as "", which getBoolParam then
		// reads as its default.
		if (value == null)
			value = "";
		params.setProperty(key, value);
		modified = true;
		// Each change is written to disk at once; there is no batching, so a loop of setProperty
		// calls rewrites the file once per call.
		saveDefaultConfig();
	}

	public void deleteProperty(String key) {
		params.remove(key);
		modified = true;
		saveDefaultConfig();
	}

	public boolean isModified() {
		return modified;
	}

	public boolean getBoolParam(String key) {
		return getBoolParam(key, true);
	}

	public boolean getBoolParam(String key, boolean defValue) {
		String value = params.getProperty(key);
		// Both a missing key and an empty value fall back, so a value stored from null returns
		// defValue.
		if (value == null || "".equals(value)) {
			return defValue;

		}
		// Boolean.valueOf gives true only for "true" in any letter case; for example "yes" or "1"
		// both give false.
		return Boolean.valueOf(value);
	}

	/**
	 * 获取家园主页地址，token不为空时带登录信息
	 * 
	 * @return
	 */
	public String getJIAYUANPath(String uid, String token) {
		// With uid "u1" and token "t9" this returns JIAYUAN_PATH followed by
		// "sso?uid=u1&token=t9&dest=home".
		if (token == null || "".equals(token))
			return JIAYUAN_PATH;
		return String.format(JIAYUAN_PATH
				+ "sso?uid=%s&token=%s&dest=home", uid, token);
	}

	/**
	 * 获取商城地址
	 * 
	 * @return
	 */
	public String getStorePath(String uid, String token) {
		if (token == null || "".equals(token))
			return DRAMETIA_MALL_PATH;
		// Builds the same sso link with dest=store.
		return String.format(JIAYUAN_PATH
				+ "sso?uid=%s&token=%s&dest=store", uid, token);
	}

	/**
	 * 获取升级地址
	 * 
	 */
	public String getUpgradeMemberPath(String uid, String token) {
		if (token == null || "".equals(token))
			return JIAYUAN_PATH;
		return String.format(JIAYUAN_PATH
				+ "sso?uid=%s&token=%s&dest=store", uid, token);
	}

	/**
	 * 完善手机号地址
	 */
	public String getRealNamePath(String uid, String token) {
		if (token == null || "".equals(token))
			return JIAYUAN_PATH;
		return String.format(JIAYUAN_PATH
				+ "sso?uid=%s&token=%s&dest=home&page=personalcenter", uid,
				token);
	}
	
	/**
	 * Without a token this returns the mall home page; with one it adds uid and token to a query
	 * whose dest is upgrade.
	 */
	public String getWXMallPath(String uid, String token) {
		// 如果token为空返回微信商城首页
		if (StringUtil.isStringEmptyOrNull(token)) {
			return WXMALL_DRAMETIA_CN;
		}
		return String.format(WXMALL_DRAMETIA_CN
				+ "?m=Index&a=index&uid=%s&token=%s&dest=upgrade", uid, token);
	}

	public String getJIAYUANJJPath(String uid, String token) {
		if (token == null || "".equals(token))
			return JIAYUAN_JJ_PATH;
		// These page variants log in through the sso link and pass the target section as the page
		// parameter.
		return String.format(JIAYUAN_PATH
				+ "sso?uid=%s&token=%s&dest=home&page=product/list/jj", uid, token);
	}
	public String getVideoJJPath(String uid, String token) {
		if (token == null || "".equals(token))
			return VIDEO_JJ_PATH;
		return String.format(JIAYUAN_PATH
				+ "sso?uid=%s&token=%s&dest=home&page=product/teaching/jj", uid, token);
	}
	
	public String getJIAYUANZSPath(String uid, String token) {
		if (token == null || "".equals(token))
			return JIAYUAN_ZS_PATH;
		return String.format(JIAYUAN_PATH
				+ "sso?uid=%s&token=%s&dest=home&page=product/list/zs", uid, token);
	}
	
	/**
	 * 进入个人中心页面
	 * @param uid
	 * @param token
	 * @return
	 */
	public String getJIAYUANPersonalPath(String uid, String token) {
		if (token == null || "".equals(token))
			return JIAYUAN_PATH;
		return String.format(JIAYUAN_PATH
				+ "sso?uid=%s&token=%s&dest=home&page=personalcenter/index",
				uid, token);
	}
	
	public void setBoolParam(String property, boolean value) {
		setProperty(property, String.valueOf(value));
	}

	/**
	 * ERP功能是否启用
	 */
	public static boolean isErpEnable() {
		return getParams().getBoolParam("MATE_ERP_VISIBLE", false);
	}

	/**
	 * 功能：根据ERP配置文件设置ERP功能是否可见，并读取MATE_ERP_PATTERN（是否按照模版导入）
	 */
	public static void setErpVisible() {
		// The file name is joined to the returned path as a string, with no separator added.
		String configFilePath = SystemPathInfo.getSystemDataFilePath() + "ErpConfig.properties";
		File file = new File(configFilePath);
		if (file.exists()) {
			// The file's existence alone turns the ERP switch on; the switch and the pattern are
			// each written to the settings file by separate calls.
			getParams().setBoolParam("MATE_ERP_VISIBLE", true);		
			FileInputStream inputStream = null;
			Properties properties;
			try {
				inputStream = new FileInputStream(file);
				properties = new Properties();
				properties.load(inputStream);
				// If the ERP file lacks MATE_ERP_PATTERN, getProperty gives null and setProperty
				// stores it as "".
				getParams().setProperty("MATE_ERP_PATTERN",
						properties.getProperty("MATE_ERP_PATTERN"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				IOUtil.close(inputStream);
			}
		} else {
			// Without the ERP file, the switch is set off and the pattern is cleared.
			getParams().setBoolParam("MATE_ERP_VISIBLE", false);
			getParams().setProperty("MATE_ERP_PATTERN", "");
		}
	}
	
	/**
	 * 功能：获取标准规范装饰企业定额存储集合
	 */
	public static Set<String>getStdAdjustSet(){
		if(stdAdjustSet == null)
			stdAdjustSet = new LinkedHashSet<String>();
		return stdAdjustSet;
	}
	
	/**
	 * 功能：获取装饰企业定额维护规范的配置值
	 */
	public static String getMaintainAdjSpec(String key) {
		// Reads the static store directly without calling getParams, so it only sees values after
		// some call has loaded the file.
		return params.getProperty(key);
	}

	/**
	 * 判段清单文件标准格式导入时,是否可以修改清单类型
	 */
	public static boolean canChangeSLListingType() {
		return getParams().getBoolParam("CAN_CHANGE_SLLISTINGTYPE", false);
	}
	
}
