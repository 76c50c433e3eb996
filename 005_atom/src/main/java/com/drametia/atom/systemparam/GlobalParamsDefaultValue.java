/*
 * Fixed default values and option codes for the system settings, which the settings helpers return
 * when a key is missing from the properties file. It also maps a project specialty name to its
 * default quota specification.
 */
package com.drametia.atom.systemparam;

/**
 * Only constants and one static lookup; nothing here changes at run time.
 */
public class GlobalParamsDefaultValue {

	/**
	 * 自动保存文件标志
	 */
	public static final boolean DEFAULT_AUTO_SAVE_FLAG = true;

	/**
	 * 自动保存间隔
	 */
	public static final int DEFAULT_AUTO_SAVE_INTERVAL = 20;

	/**
	 * 备份标志
	 */
	public static final boolean DEFAULT_BACKUP_FLAG = true;

	/**
	 * 备份个数
	 */
	public static final int DEFAULT_BACKUP_COUNT = 5;

	/**
	 * 最大同时打开工程数量
	 */
	public static final int DEFAULT_OPEN_COUNT = 5;


	/**
	 * 是否保留历史备份
	 */
	public static final boolean DEFAULT_HISTORY_BACK = false;

	/**
	 * 备份时，备份文件放到源文件所在目录
	 */
	public static final int BACKUP_TYPE_WITH_FILE = 0;

	/**
	 * 备份时，备份文件放到安装目录
	 */
	public static final int BACKUP_TYPE_INSTALL_PATH = 1;

	/**
	 * 备份时，备份文件放到用户指定目录
	 */
	public static final int BACKUP_TYPE_USER_PATH = 2;


	/**
	 * 开启Redo功能标志
	 */
	public static final boolean DEFAULT_REDO_FLAG = true;

	/**
	 * Redo步数
	 */
	public static final int DEFAULT_REDO_STEP = 20;


	/**
	 * 清单特征风格-无
	 */
	public static final String LISTING_FEATURE_STYLE_NONE = "NONE";
	/**
	 * 清单特征风格-单列
	 */
	public static final String LISTING_FEATURE_STYLE_SINGLE = "SINGLE";
	/**
	 * 清单特征风格-多列
	 */
	public static final String LISTING_FEATURE_STYLE_MULTI = "MULTI";

	public static final String LISTING_FEATURE_EDIT_STYLE_STANDARD  = "STANDARD"; // 标准方式
	public static final String LISTING_FEATURE_EDIT_STYLE_NORMAL  = "NORMAL"; // 普通方式

	/**
	 * 定额特征调整单行风格
	 */
	public static final String FALL_ADJUST_STYLE_SINGLE = "单行显示";
	/**
	 * 定额特征调整多行风格
	 */
	public static final String FALL_ADJUST_STYLE_MULTI = "多行显示";


	/**
	 * 默认土建工程关联定额规范
	 */
	public static final String DEFAULT_QUOTA_SPEC_CONSTRUCT = "闽土建2005";

	/**
	 * 默认安装工程关联定额规范
	 */
	public static final String DEFAULT_QUOTA_SPEC_INSTALL = "闽安装2002";

	/**
	 * 默认市政工程关联定额规范
	 */
	public static final String DEFAULT_QUOTA_SPEC_MUNICIPAL = "闽市政2005";

	/**
	 * 默认修缮工程关联定额规范
	 */
	public static final String DEFAULT_QUOTA_SPEC_REPAIR = "闽修缮2002";

	/**
	 * 默认园林工程关联定额规范
	 */
	public static final String DEFAULT_QUOTA_SPEC_GARDEN = "闽园林2005";

	/**
	 * 返回默认关联定额规范
	 *
	 * @param specListingType
	 * @return
	 */
	public static String getDefaultQuotaSpec(String specListingType) {
		// Unmatched names keep this null, so an unknown specialty returns null.
		String defaultQuotaSpec = null;
		// The input must not be null, since equals is called on it; for example "安装" returns
		// DEFAULT_QUOTA_SPEC_INSTALL.
		if (specListingType.equals("土建")) {
			defaultQuotaSpec = GlobalParamsDefaultValue.DEFAULT_QUOTA_SPEC_CONSTRUCT;
		} else if (specListingType.equals("安装")) {
			defaultQuotaSpec = GlobalParamsDefaultValue.DEFAULT_QUOTA_SPEC_INSTALL;
		} else if (specListingType.equals("市政")) {
			defaultQuotaSpec = GlobalParamsDefaultValue.DEFAULT_QUOTA_SPEC_MUNICIPAL;
		} else if (specListingType.equals("修缮")) {
			defaultQuotaSpec = GlobalParamsDefaultValue.DEFAULT_QUOTA_SPEC_REPAIR;
		} else if (specListingType.equals("园林")) {
			defaultQuotaSpec = GlobalParamsDefaultValue.DEFAULT_QUOTA_SPEC_GARDEN;
		}
		return defaultQuotaSpec;
	}

}
