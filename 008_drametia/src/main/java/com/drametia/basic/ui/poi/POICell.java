/*
 * Immutable pair of a cell's display text and its POICellStyle, created by POISheet or as a blank
 * filler with empty text and a null style.
 */
package com.drametia.basic.ui.poi;

/**
 * 只读的单元格：显示的文字（按单元格格式，公式取计算结果）与样式。
 */
public class POICell {

	private final String text;

	private final POICellStyle cellStyle;

	POICell(String text, POICellStyle cellStyle) {
		this.text = text;
		this.cellStyle = cellStyle;
	}

	/**
	 * @return 显示的文字，空单元格为空串
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return 样式，空单元格为 null
	 */
	public POICellStyle getCellStyle() {
		return cellStyle;
	}
}
