/*
 * Describes one importable worksheet kind: a display name, the cost item class its rows go into,
 * and sheet-name keywords. matchName tells whether a sheet name contains any of the keywords.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.core.costlib.costitem.CostItem;

/**
 * 全自动导入表格时可导入的工作表类型：工作表名称含类型的任一关键字即为该类型，其清单导入到对应位置
 * （分部分项或措施项目）。
 */
public class SheetType {

	/** 类型名称 */
	private final String name;

	/** 工作表名称关键字 */
	private final String[] keywords;

	/** 清单导入位置 */
	private final Class<? extends CostItem> importPosition;

	public SheetType(String name, Class<? extends CostItem> importPosition, String... keywords) {
		this.name = name;
		this.importPosition = importPosition;
		// The keywords are cloned, so later changes to the caller's array do not change matching;
		// a null array becomes an empty one, which matches no name.
		this.keywords = keywords == null ? new String[0] : keywords.clone();
	}

	public String getName() {
		return name;
	}

	public Class<? extends CostItem> getImportPosition() {
		return importPosition;
	}

	/**
	 * @return 工作表名称是否属于本类型（含任一关键字）
	 */
	public boolean matchName(String sheetName) {
		if (sheetName == null) {
			return false;
		}
		for (String keyword : keywords) {
			if (sheetName.contains(keyword)) {
				return true;
			}
		}
		return false;
	}
}
