/*
 * One named scheme (or area) with its remark, JYJS flag and the names of the policy files it
 * contains.
 */
package com.drametia.atom.cost.extend.policy;

import java.util.List;

/**
 * 政策方案项：方案（或地区）名称及其包含的政策文件
 */
public class SchemeItem {

	/** 方案名称（地区方案中为地区名） */
	private String name;

	/** 说明 */
	private String remark;

	/** 是否为JYJS方案 */
	private Boolean isJYJS;

	/** 政策文件名列表 */
	private List<String> polcies;

	public String getName() {
		return name;
	}

	/**
	 * Returns the boxed flag, which is null when it was never set, so check it for null before
	 * using it as a boolean.
	 */
	public Boolean isJYJS() {
		return isJYJS;
	}

	public List<String> getPolcies() {
		return polcies;
	}
}
