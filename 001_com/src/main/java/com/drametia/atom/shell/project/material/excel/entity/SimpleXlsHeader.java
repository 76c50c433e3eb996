/*
 * Adds an operation string to the inherited column header. There is no setter, so the value can
 * only be set from outside this class's own methods.
 */
package com.drametia.atom.shell.project.material.excel.entity;

import com.drametia.atom.shell.xls.model.XlsHeader;

/**
 * 导入价格表格的列头配置（导入配置目录下的 XML）：标题、可匹配的列名，及该列的用途（如 "price" 为单价列）。
 */
public class SimpleXlsHeader extends XlsHeader {

	/** 列的用途，如 "price" */
	private String operation;

	public String getOperation() {
		return operation;
	}
}
