/*
 * Holds the file locations and lookup keys used by the chapter-length lookups. The config file
 * names one properties file per key, and each of those files maps "CurrentLength" plus a length to
 * the next length.
 */
package com.drametia.atom.cost.extend.chapter;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.File;

public class ChapterConstants {

	public static final String FOLDER_NAME = "ChapterProperties";
	/**
	 * Static final, so this path is computed once when the class loads. A data path that changes
	 * later is not picked up here.
	 */
	public static final String FOLDER_PATH = SystemPathInfo.getSystemDataFilePath() + FOLDER_NAME + File.separator;
	
	public static final String CONFIG_NAME = "properties.cfg";
	public static final String CONFIG_PATH = FOLDER_PATH + CONFIG_NAME;
	
	public static final String EXTENSION = ".properties";
	public static final String KEY_PREFIX = "CurrentLength";
	
	public static final String KEY_LISTING = "LISTING";
	public static final String KEY_USERQUOTA = "USER";
	public static final String KEY_MATERIAL = "MATERIAL";
	public static final String KEY_FJMATERIAL = "FJMATERIAL";
	public static final String KEY_USERMATERIA = "USERMATERIA";
	
	public static final String USER_QUOTA = "User";
	/**
	 * Material source codes compared against the char passed to the material lookup.
	 */
	public static final char SYS_MATERIAL = 'S';
	public static final char USER_MATERIAL = 'C';
}
