/*
 * Static helpers that save and load MultyFormula objects as XML files with the .exp extension,
 * kept under a folder in the user data path. The class also returns the filter strings a file
 * dialog needs. Save and load both catch failures, print the stack trace and report them as false
 * or null instead of throwing.
 */
package com.drametia.atom.shell.qty.action;

import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;

import java.io.File;
import java.io.IOException;

public class CustomExpressionService
{
	private static final String CUSTOM_EXPRESSION = "计算式"; //$NON-NLS-1$
	public static final String CUSTOM_EXPRESSION_FILE_EXT = ".exp"; //$NON-NLS-1$
	/**
	 * Length of ".exp", which is 4.
	 */
	public static final int EXT_STRING_LENGTH = CUSTOM_EXPRESSION_FILE_EXT.length();
	public static String getCustomExpRootPath(){
		// String.valueOf turns a null user data path into the text "null" instead of failing. The
		// result ends with a separator, so a file name can be appended directly.
		StringBuilder builder = new StringBuilder(String.valueOf(SystemPathInfo.getUserDataFilePath()));
		builder.append(CUSTOM_EXPRESSION).append(File.separator);
		return builder.toString();
	}
	
	/**
	 * The pattern here and the label from getCustomExprFilterNames are parallel one-element
	 * arrays, and each call builds a fresh array.
	 */
	public static String[] getCustomExprFilterExtensions(){
 		String []fileExtensions={"*.exp"}; //$NON-NLS-1$
 		return fileExtensions;
 	}
 	
 	public static String[] getCustomExprFilterNames(){
 		String []filterNames={"用户表达式(*.exp)"}; //$NON-NLS-1$
 		return filterNames;
 	}

 	/**
	 * 保存自定义表达式
	 */
	public static boolean saveCustomExp(String fileName,MultyFormula clFormula){
		if(clFormula == null){
			return false;
		}
		try {
			PersistentUtil.saveToXML(clFormula, new File(fileName));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 加载自定义表达式
	 */
	public static MultyFormula loadCustomExp(String fileName){
		if(fileName == null){
			return null;
		}
		File file = new File(fileName);
		// A missing file returns null, the same as a failed parse or a wrong type (the cast's
		// exception is caught below), so callers cannot tell these cases apart.
		if(!file.exists()){
			return null;
		}
		MultyFormula result = null;
		try {
			result = (MultyFormula)PersistentUtil.loadFromXML(file);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
