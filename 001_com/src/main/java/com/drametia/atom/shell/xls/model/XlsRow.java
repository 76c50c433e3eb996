/*
 * Holds one spreadsheet row as a list of cells plus an identity type label. An unset or empty type
 * reads back as UNAVAILABLE.
 */
package com.drametia.atom.shell.xls.model;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Excel表格的行，对应实体的类
 *
 */
public class XlsRow {

	public static final String UNAVAILABLE = "无效行";
	public static final String UNIMPORT = "不导入";
	/**
	 * Same text as ZCJLBIdentify.IMPORT.
	 */
	public static final String IMPORT = "导入";
	
	private List<XlsCell> cells = new ArrayList<XlsCell>();
	private String identityType; // 用户对该行的确定类型，无效行，不导入等

	public XlsRow() {
		super();
	}
	
	/**
	 * Throws if index is outside 0 to getCellNum() - 1.
	 */
	public XlsCell getCell(int index){
		return this.cells.get(index);
	}
	public void addCell(XlsCell cell){
		this.cells.add(cell);
	}

	public XlsRow(List<XlsCell> cells) {
		// Keeps the given list itself, so later changes to it show in the row.
		this.cells = cells;
	}

	public List<XlsCell> getCells() {
		return cells;
	}

	public void setCells(List<XlsCell> cells) {
		this.cells = cells;
	}

	public String getIdentityType() {
		if (StringUtil.isStringEmptyOrNull(this.identityType)) {
			return UNAVAILABLE; // 未设置类型时视为无效行
		}
		return identityType;
	}

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	public int getCellNum() {
		return this.cells.size();
	}

}
