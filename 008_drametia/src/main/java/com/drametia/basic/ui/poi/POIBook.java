/*
 * Holds a read-only copy of an Apache POI workbook as a list of POISheet objects in sheet order.
 * The list is built by the package-private constructor, which POIBuilder calls while the workbook
 * is still open. Sheets are looked up by zero-based index or by exact name.
 */
package com.drametia.basic.ui.poi;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 只读的工作簿：各工作表的内容与样式。
 */
public class POIBook {

	private final List<POISheet> sheets = new ArrayList<POISheet>();

	/**
	 * Converts every sheet eagerly, so nothing is read from the workbook after construction and it
	 * can then be closed.
	 */
	POIBook(Workbook workbook) {
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			sheets.add(new POISheet(workbook, workbook.getSheetAt(i)));
		}
	}

	/**
	 * @return 工作表
	 */
	public List<POISheet> getSheets() {
		return sheets;
	}

	/**
	 * @return 工作表名称
	 */
	public List<String> getSheetsName() {
		List<String> names = new ArrayList<String>();
		for (POISheet sheet : sheets) {
			names.add(sheet.getSheetName());
		}
		return names;
	}

	/**
	 * @param index 序号（从 0 开始）
	 * @return 工作表，序号超出范围时为 null
	 */
	public POISheet getSheet(int index) {
		// Indexes out of range, negatives included, give null instead of throwing.
		return index >= 0 && index < sheets.size() ? sheets.get(index) : null;
	}

	/**
	 * @param name 名称
	 * @return 工作表，没有时为 null
	 */
	public POISheet getSheet(String name) {
		// Case-sensitive exact match; the first sheet with that name wins, and a null name never
		// matches.
		for (POISheet sheet : sheets) {
			if (sheet.getSheetName().equals(name)) {
				return sheet;
			}
		}
		return null;
	}
}
