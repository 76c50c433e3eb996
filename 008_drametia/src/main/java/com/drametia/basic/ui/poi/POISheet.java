/*
 * Copies one POI sheet into POIRow and POICell objects at construction: every row index from 0 to
 * the last row, and every cell up to each row's last cell, with text formatted as Excel displays
 * it. It then records each merged region's extent on the style of the region's top-left cell.
 * Finally it stores pixel widths for as many columns as the widest row has.
 */
package com.drametia.basic.ui.poi;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 只读的工作表：行（含空行，到最后一个有内容的行为止）、列数与列宽。合并单元格记在左上角单元格的样式中。
 */
public class POISheet {

	private final String sheetName;

	private final List<POIRow> rows = new ArrayList<POIRow>();

	/** 列数：各行中最大的列数 */
	private int cellCnt;

	/** 列宽（像素） */
	private final List<Integer> columnWidths = new ArrayList<Integer>();

	POISheet(Workbook workbook, Sheet sheet) {
		this.sheetName = sheet.getSheetName();
		// One formatter and one evaluator are reused for all cells; the evaluator lets formula
		// cells show their computed result.
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		// Rows missing from the sheet become POIRow objects with empty lists, so the list index
		// always equals the sheet row index.
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			List<POICell> cells = new ArrayList<POICell>();
			// getLastCellNum is one past the last cell, or -1 for a row without cells; both that
			// case and 0 give an empty list.
			if (row != null && row.getLastCellNum() > 0) {
				for (int c = 0; c < row.getLastCellNum(); c++) {
					Cell cell = row.getCell(c);
					if (cell == null) {
						cells.add(new POICell("", null));
						continue;
					}
					String text;
					try {
						// If evaluating a formula throws, the cell is formatted again without the
						// evaluator, which gives the formula text instead of a result.
						text = formatter.formatCellValue(cell, evaluator);
					} catch (RuntimeException e) {
						text = formatter.formatCellValue(cell);
					}
					cells.add(new POICell(text, new POICellStyle(workbook, cell.getCellStyle())));
				}
				// cellCnt ends as the length of the longest row.
				cellCnt = Math.max(cellCnt, cells.size());
			}
			rows.add(new POIRow(cells));
		}
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			// Regions that start past the last stored row are skipped, because rows.get would
			// throw for them.
			if (region.getFirstRow() >= rows.size()) {
				continue;
			}
			// Example: region B2:D3 (rows 1–2, columns 1–3) stores rowSpan 1 and colSpan 2 on cell
			// B2. When the top-left column lies past the row's end, getCell returns a style-less
			// blank and the region is skipped.
			POICell cell = rows.get(region.getFirstRow()).getCell(region.getFirstColumn());
			if (cell.getCellStyle() != null) {
				cell.getCellStyle().setRowSpan(region.getLastRow() - region.getFirstRow());
				cell.getCellStyle().setColSpan(region.getLastColumn() - region.getFirstColumn());
			}
		}
		for (int c = 0; c < cellCnt; c++) {
			// getColumnWidthInPixels returns a float, so it is rounded to a whole pixel count.
			columnWidths.add(Math.round(sheet.getColumnWidthInPixels(c)));
		}
	}

	public String getSheetName() {
		return sheetName;
	}

	/**
	 * @return 行（从第一行起，含空行）
	 */
	public List<POIRow> getRows() {
		return rows;
	}

	/**
	 * @return 列数
	 */
	public int getCellCnt() {
		return cellCnt;
	}

	/**
	 * @param column 列序号（从 0 开始）
	 * @return 列宽（像素），超出范围时为 0
	 */
	public int getColumnWidths(int column) {
		return column >= 0 && column < columnWidths.size() ? columnWidths.get(column) : 0;
	}
}
