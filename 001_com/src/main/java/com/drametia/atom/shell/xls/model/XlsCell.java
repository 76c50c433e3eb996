/*
 * Plain holder for one cell's text and whether it lies inside a merged area; the flag defaults to
 * false.
 */
package com.drametia.atom.shell.xls.model;

/**
 * Excel表格的单元格，对应实体的类
 *
 */
public class XlsCell {

	private String text;
	private boolean colspanCell; // 是否处于合并单元格区域内

	public XlsCell() {
		super();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isColspanCell() {
		return colspanCell;
	}

	public void setColspanCell(boolean colspanCell) {
		this.colspanCell = colspanCell;
	}
}
