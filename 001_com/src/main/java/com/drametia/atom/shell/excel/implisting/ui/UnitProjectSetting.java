/*
 * Holds one sheet of a workbook, the unit-project type chosen for it and the workbook it came
 * from. hasType tells whether a type has been picked.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.support.tools.StringUtil;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 工作簿中的一个页签：页签名、用户为其选定的单位工程类型，以及所在工作簿。未选类型的页签不导入。
 */
public class UnitProjectSetting {
	private String name;
	private String type;
	private Workbook book;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 是否已选定类型
	 */
	public boolean hasType() {
		// A type for which StringUtil.isStringEmptyOrNull is true counts as not chosen.
		return !StringUtil.isStringEmptyOrNull(type);
	}

	public Workbook getBook() {
		return book;
	}

	public void setBook(Workbook book) {
		this.book = book;
	}
}
