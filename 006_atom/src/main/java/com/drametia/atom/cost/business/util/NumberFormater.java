/*
 * Left-pads a listing sub-code number with zeros to three digits, for example turning 7 into
 * "007".
 */
package com.drametia.atom.cost.business.util;

public class NumberFormater {
	//清单子模块代码生成器
	public static String genListingSubCode(int subCodeNumber){
		String subCodeStr=String.valueOf(subCodeNumber);
		if(subCodeStr.length()==1){
			return "00"+subCodeStr;
		}else if(subCodeStr.length()==2){
			return "0"+subCodeStr;
		}else
			return subCodeStr;
	}
}
