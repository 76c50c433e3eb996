/*
 * matchName splits the keywords on ASCII or full-width commas and trims each one. It returns true
 * at the first non-empty keyword contained in the sheet name.
 */
package com.drametia.atom.shell.project.material.excel.entity;

import com.drametia.support.tools.StringUtil;

/**
 * 可导入价格的工作表类型（导入配置目录下的 XML，元素名 ImportType）：工作表名称含任一关键字即为该类型。
 */
public class SheetType {

	/** 类型名称 */
	private String name;

	/** 工作表名称关键字，以逗号分隔 */
	private String keywords;

	/**
	 * @return 工作表名称是否含本类型的任一关键字
	 */
	public boolean matchName(String sheetName) {
		if (sheetName == null || StringUtil.isStringEmptyOrNull(keywords)) {
			return false;
		}
		// For example, keywords "price, mat，" split into "price", " mat" and "", and the empty one
		// is skipped. The sheet "main mat list" then matches on "mat", and the match is
		// case-sensitive.
		for (String keyword : keywords.split("[,，]")) {
			keyword = keyword.trim();
			if (keyword.length() > 0 && sheetName.contains(keyword)) {
				return true;
			}
		}
		return false;
	}
}
