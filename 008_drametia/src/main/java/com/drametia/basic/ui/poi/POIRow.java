/*
 * Wraps one row's cells in column order as POISheet built them; the constructor keeps the list it
 * is given.
 */
package com.drametia.basic.ui.poi;

import java.util.List;

/**
 * 只读的行。
 */
public class POIRow {

	private final List<POICell> cells;

	POIRow(List<POICell> cells) {
		this.cells = cells;
	}

	/**
	 * @return 单元格（含空单元格，到最后一个有内容的单元格为止）
	 */
	public List<POICell> getCells() {
		return cells;
	}

	/**
	 * @param index 列序号（从 0 开始）
	 * @return 单元格；超出本行范围时为无样式的空单元格
	 */
	public POICell getCell(int index) {
		if (index >= 0 && index < cells.size()) {
			return cells.get(index);
		}
		// A new blank cell with a null style is returned on every call, so callers can test
		// getCellStyle() for null to detect columns past the row's end.
		return new POICell("", null);
	}
}
