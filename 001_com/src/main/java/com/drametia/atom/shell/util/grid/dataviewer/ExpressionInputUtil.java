/*
 * Checks whether text typed into an input box is an arithmetic expression that ExpressionAnalyzer
 * accepts, after first rejecting blank input and anything containing Latin letters.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.support.tools.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionInputUtil {
	
	/**
	 * 判断输入框中的表达式是否是合法的
	 */
	public static boolean isExpok(String value){
		if(StringUtil.isStringEmptyOrNull(value)) return false;
		
		//含有字母的都不合法
		if(isContainCharacter(value)) return false;
		
		//去除所有空格
		value = value.replaceAll(" ", "");
		// The outcome depends only on whether analyze throws ExpressionFormatException; only plain
		// spaces were removed before this.
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		try {
			ea.analyze(value, fi);
			return true;
		} catch (ExpressionFormatException e) {
			return false;
		}
	}
	
	/**
	 * 判断允许输入框中的表达输入是否含有字母
	 */
	protected static  boolean  isContainCharacter(String value){
		// A single ASCII letter anywhere is enough, for example "12a"; letters outside a-z and A-Z
		// do not match.
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		Matcher match = pattern.matcher(value);
		//find() 方法是部分匹配，是查找输入串中与模式匹配的子串
		if (match.find(0)) {
			return true;
		}
		return false;
	}

}
