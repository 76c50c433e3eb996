/*
 * Converts POI cell type codes to this enum and renders any cell as text. A formula cell is read
 * through its cached result type, so getCellValue is called once more with that type.
 */
package com.drametia.atom.shell.xls.model;

import java.text.DecimalFormat;

import org.apache.poi.ss.usermodel.Cell;

/**
 * 单元格类型
 *
 */
public enum CellType {
	CELL_TYPE_NUMERIC, CELL_TYPE_STRING, CELL_TYPE_FORMULA, CELL_TYPE_BLANK, CELL_TYPE_BOOLEAN, CELL_TYPE_NULL;
	/**
	 * Drops trailing zeros and keeps at most seven decimal places. For example, 2.50 becomes "2.5"
	 * and 3.0 becomes "3".
	 */
	private static DecimalFormat format = new DecimalFormat("0.#######");

	public static CellType getCellType(Cell cell) {
		return xlsTypeToCellType(cell.getCellType());
	}

	/**
	 * Any code not listed, such as an error cell, maps to CELL_TYPE_NULL and so renders as "".
	 */
	private static CellType xlsTypeToCellType(int cellType) {
		switch (cellType) {
		case Cell.CELL_TYPE_NUMERIC:
			return CELL_TYPE_NUMERIC;
		case Cell.CELL_TYPE_STRING:
			return CELL_TYPE_STRING;
		case Cell.CELL_TYPE_FORMULA:
			return CELL_TYPE_FORMULA;
		case Cell.CELL_TYPE_BLANK:
			return CELL_TYPE_BLANK;
		case Cell.CELL_TYPE_BOOLEAN:
			return CELL_TYPE_BOOLEAN;
		default:
			return CELL_TYPE_NULL;
		}
	}

	public static String getCellValue(Cell cell, CellType cellType) {
		switch (cellType) {
		case CELL_TYPE_NUMERIC:
			return getNumberValue(cell);
		case CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case CELL_TYPE_FORMULA:
			return getFormulaValue(cell);
		case CELL_TYPE_BLANK:
			return "";
		case CELL_TYPE_BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		case CELL_TYPE_NULL:
			return "";
		default:
			return "";
		}
	}

	private static String getFormulaValue(Cell cell) {
		int cellReturnType = cell.getCachedFormulaResultType();
		return getCellValue(cell, xlsTypeToCellType(cellReturnType));
	}

	private static String getNumberValue(Cell cell) {
		// A formula cell with a numeric cached result also arrives here, so both raw types are
		// accepted.
		if (cell.getCellType() != Cell.CELL_TYPE_NUMERIC && cell.getCellType() != Cell.CELL_TYPE_FORMULA) {
			return "";
		}
		String format = cell.getCellStyle().getDataFormatString();
		double value = cell.getNumericCellValue();
		// A percent format shows the stored fraction scaled up. For example, 0.125 with "0.00%"
		// gives "12.5", with no "%" sign.
		if (format.endsWith("%")) {
			return CellType.format.format(value * 100);
		}
		return CellType.format.format(value);
	}
}
