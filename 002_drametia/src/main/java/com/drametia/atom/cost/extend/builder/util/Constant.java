package com.drametia.atom.cost.extend.builder.util;

/**
 * @description 名称及标识符配置类
 */
public class Constant {

	/** 默认单项工程. */
	public static final String DEF_SUBPRJ_NAME = "新建单项工程";
	
	/** 默认的分部工程名. */
	public static final String DEF_GRPLISTING_NAME = "新增分部工程";
	
	/** 默认的系统定额结构方案名. */
	public static final String SYS_QUOTA_SCHEME = "系统方案";
	
	/** 系统默认的用户方案名. */
	public static final String USER_QUOTA_SCHEME = "用户方案";
}
