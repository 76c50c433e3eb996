/*
 * Gives, for a material code, the old base price string read from JXToJXDEMapping.properties in
 * the system data directory, through one lazily created shared instance. If the file is absent,
 * properties stays null and every lookup returns null.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.property.PropertyUtil;

import java.io.File;
import java.util.Properties;

/**
 * 材料编码到原基价的映射管理
 */
public class JXToJXDEDataManager {

	private static JXToJXDEDataManager instance;

	private Properties properties;

	public static JXToJXDEDataManager getInstance() {
		if (instance == null) {
			instance = new JXToJXDEDataManager();
		}
		return instance;
	}

	public JXToJXDEDataManager() {
		String dirPath = SystemPathInfo.getSystemDataFilePath();
		// The directory path is concatenated directly, so it must end with a separator for the
		// file to sit inside it.
		File file = new File(dirPath + "JXToJXDEMapping.properties");
		if (file.exists() && properties == null) {
			properties = PropertyUtil.getLocalProperty(file.getPath());
		}
	}
	
	/**
	 * 查询原基价
	 * @param mateCode 材料编码
	 * @return 原基价
	 */
	public String getOldPrice(String mateCode) {
		if (mateCode == null) {
			return null;
		}
		if(properties == null)
			return null;
		// A code without an entry yields null, which CancelJXDEAction treats as having no old
		// price.
		return properties.getProperty(mateCode);
	}
}
