/*
 * Holds the file version written on save and the version of the file currently open.
 * ProjectContentService sets the latter while reading headers and later uses it to choose a
 * decryption routine. isSupportFileVer decides whether a given file version is accepted.
 */
package com.drametia.mole.projectfile.constant;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

public class ProjectFileConstant {
	//当前版本保存的工程文件的版本号
	public static final String PROJECT_VERSION = "9.10";
	
	//当前打开的工程文件的版本号
	public static String CUR_PROJECT_VERSINO = "";
	
	/**
	 * 某个版本的工程文件是否可以支持?
	 * @param curVersion
	 * @return 可以支持为true
	 */
	public static boolean isSupportFileVer(String curVersion){
		if (PROJECT_VERSION.equals(curVersion)){
			return true;
		}
		//空的工程版本,视为支持
		if (StringUtil.isStringEmptyOrNull(curVersion)){
			return true;
		}
		
		String[] curVers = curVersion.split("\\.");
		String[] sysVers = PROJECT_VERSION.split("\\.");
		
		if (CollectionUtil.isEmpty(curVers)){
			return true;
		}else{
			//按两者中较短的长度比较各级版本号
			int len = curVers.length>=sysVers.length ? sysVers.length : curVers.length;
			
			return CollectionUtil.compareStringArray(sysVers,curVers,len);
		}
	}
}
