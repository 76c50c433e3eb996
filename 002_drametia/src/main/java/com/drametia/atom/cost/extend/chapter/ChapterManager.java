/*
 * Works out how long the next, more detailed chapter code is, given the current code length and
 * the source the codes come from. loadProperties must run first. It reads properties.cfg, which
 * maps a key (listing, quota type, material source, database code) to a file name in the chapter
 * folder, and loads each file that exists into two maps that every lookup shares. Each
 * getNextLengthOf method picks a key, resolves the file through both maps and reads
 * "CurrentLength<n>". When nothing is found it falls back to the current length plus two.
 */
package com.drametia.atom.cost.extend.chapter;

import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.transfer.setting.MateDest;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ChapterManager {

	/** 章节管理类实例 **/
	private static ChapterManager chapterManager = new ChapterManager();
	/** 元数据库相关章节配置参数 **/
	private Map<String, String> cfgProps;
	/** 章节配置参数 **/
	private Map<String, Properties> chapterProps;

	/**
	 * 构造函数
	 */
	private ChapterManager() {
		// cfgProps maps a config key to a file name, and chapterProps maps that file name to its
		// loaded properties. Both stay empty until loadProperties runs.
		cfgProps = new HashMap<String, String>();
		chapterProps = new HashMap<String, Properties>();
	}

	/**
	 * 单例接口
	 * 
	 * @return 章节管理类实例
	 */
	public static ChapterManager getInstance() {
		return chapterManager;
	}

	/**
	 * 加载配置参数
	 */
	public void loadProperties() {
		try {
			Properties configProps = new Properties();
			configProps.load(new FileInputStream(ChapterConstants.CONFIG_PATH));
			Set<Object> keys = configProps.keySet();
			if (keys == null) {
				return;
			}

			for (Object key : keys) {
				String fileName = (String) configProps.get((String) key);
				String filePath = ChapterConstants.FOLDER_PATH + fileName;
				File file = new File(filePath);
				// A key whose file is absent is never put into cfgProps. Lookups for that key then
				// get a null file name and fall back to plus two.
				if (!file.exists()) {
					continue;
				}
				Properties properties = new Properties();
				properties.load(new FileInputStream(filePath));
				// Both maps are written only after the file has loaded, so a key never points to a
				// file name that has no properties.
				cfgProps.put((String) key, fileName);
				chapterProps.put(fileName, properties);
			}

		} catch (Exception e) {
			// A failure part way through keeps the keys already processed and drops the rest, so
			// those lookups use the fallback.
			e.printStackTrace();
		}
	}

	/**
	 * 根据文件名称和当前章节长度查找下一级章节长度
	 * 
	 * @param fileName
	 *            文件名
	 * @param currentLength
	 *            当前章节长度
	 * @return 下一级章节长度
	 */
	private int getNextLength(String fileName, int currentLength) {
		Properties properties = chapterProps.get(fileName);
		if (properties != null) {
			// Example: currentLength 4 gives the key "CurrentLength4". If that entry is "6", the
			// method returns 6.
			String key = ChapterConstants.KEY_PREFIX + currentLength;
			String value = properties.getProperty(key);
			if (value != null) {
				// A value that is not a number throws here. Each caller catches it and returns its
				// preset current length plus two.
				return Integer.valueOf(value);
			}
		}
		// -1 signals "not found" when the file name is null or unknown, or when the key is
		// missing. The callers turn it into the plus-two default.
		return -1;
	}

	/**
	 * 清单章节细化处理
	 * 
	 * @param currentLength
	 *            当前章节长度
	 * @return 细化后的章节长度
	 */
	public int getNextLengthOfListing(int currentLength) {
		// The default is set before the try block, so any exception still returns current length
		// plus two. Example: 4 gives 6.
		int nextLength = currentLength + 2;
		try {
			String fileName = cfgProps.get(ChapterConstants.KEY_LISTING);
			int temp = getNextLength(fileName, currentLength);
			nextLength = temp == -1 ? nextLength : temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nextLength;
	}

	/**
	 * 概预算定额章节细化处理
	 * 
	 * @param specCode
	 *            定额类型
	 * @param currentLength
	 *            当前章节长度
	 * @return 细化后的章节长度
	 */
	public int getNextLengthOfQuota(String specCode, int currentLength) {
		int nextLength = currentLength + 2;
		try {
			String fileName = null;
			// Only the exact spec code "User" is redirected to the USER key. Any other code is
			// used directly as a config key.
			if (ChapterConstants.USER_QUOTA.equals(specCode)) {
				fileName = cfgProps.get(ChapterConstants.KEY_USERQUOTA);
			} else {
				fileName = cfgProps.get(specCode);
			}
			int temp = getNextLength(fileName, currentLength);
			nextLength = temp == -1 ? nextLength : temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nextLength;
	}

	/**
	 * 市场价格细化处理
	 * 
	 * @param currentLength
	 *            当前章节长度
	 * @param mateSource
	 *            材价来源
	 * @return 细化后的长度
	 */
	public int getNextLengthOfMate(int currentLength, char mateSource) {
		int nextLength = currentLength + 2;
		try {
			String propKey = null;
			// 'S' takes its key from the currently selected MateDest source, and 'C' uses
			// USERMATERIA. Any other char leaves the key null, the file name resolves to null and
			// the result is plus two.
			if (mateSource == ChapterConstants.SYS_MATERIAL) {
				MateDest mateDest = MateDest.drawDest(MateDestUtil.current(mateSource));
				propKey = mateDest.getSourceKey();
			} else if (mateSource == ChapterConstants.USER_MATERIAL) {
				propKey = ChapterConstants.KEY_USERMATERIA;
			}
			String fileName = cfgProps.get(propKey);
			int temp = getNextLength(fileName, currentLength);
			nextLength = temp == -1 ? nextLength : temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nextLength;
	}

	/**
	 * 安装市场价格细化处理
	 * 
	 * @param dbCode
	 *            材价来源
	 * @param currentLength
	 *            当前章节长度
	 * @return 细化后的长度
	 */
	public int getNextLengthOfInstallMate(String dbCode, int currentLength) {
		int nextLength = currentLength + 2;
		try {
			// The database code is used directly as the config key.
			String fileName = cfgProps.get(dbCode);
			int temp = getNextLength(fileName, currentLength);
			nextLength = temp == -1 ? nextLength : temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nextLength;
	}
}
