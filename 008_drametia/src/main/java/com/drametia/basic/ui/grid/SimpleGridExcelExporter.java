/*
 * Writes the grid as shown into an .xls workbook with Apache POI. Visible columns become sheet
 * columns in order, and a bold header row holds their titles. Each exported row holds the grid's
 * display text for every cell, and text that parses as a plain number is stored as a numeric cell.
 * getExportItems and getCellText are the protected methods that choose the rows and the cell text.
 */
package com.drametia.basic.ui.grid;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 把表格显示的内容导出为 Excel（.xls）：第一行为可见列的标题，其后每行为表格的一行（可见行），
 * 单元格为表格显示的文字，能转为数值的文字写为数值。
 */
public class SimpleGridExcelExporter {

	protected Grid grid;

	/** 是否只导出勾选的行 */
	private boolean checkedOnly;

	public SimpleGridExcelExporter(Grid grid) {
		this.grid = grid;
	}

	public void setCheckedOnly(boolean checkedOnly) {
		this.checkedOnly = checkedOnly;
	}

	/**
	 * 导出到文件
	 */
	public void export(String fileName) {
		try {
			OutputStream out = new FileOutputStream(fileName);
			try {
				export(out);
			} finally {
				// The stream is closed even when writing fails, and any IOException becomes an
				// IllegalStateException naming the file.
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("导出 Excel 失败：" + fileName, e);
		}
	}

	/**
	 * 导出到输出流
	 */
	public void export(OutputStream out) throws IOException {
		Workbook workbook = new HSSFWorkbook();
		try {
			Sheet sheet = workbook.createSheet("Sheet1");
			// Maps each sheet column to its grid column index, so hidden columns leave no gaps.
			// For example, with column 1 hidden, grid columns 0, 2 and 3 become sheet columns 0, 1
			// and 2.
			List<Integer> columns = new ArrayList<Integer>();
			GridColumn[] gridColumns = grid.getColumns();
			for (int i = 0; i < gridColumns.length; i++) {
				if (gridColumns[i].getVisible()) {
					columns.add(i);
				}
			}
			CellStyle headStyle = workbook.createCellStyle();
			Font bold = workbook.createFont();
			bold.setBold(true);
			headStyle.setFont(bold);
			Row head = sheet.createRow(0);
			for (int c = 0; c < columns.size(); c++) {
				Cell cell = head.createCell(c);
				cell.setCellValue(gridColumns[columns.get(c)].getText());
				cell.setCellStyle(headStyle);
				// Pixel width divided by 7 gives characters, at least 8 and capped at 255, in
				// POI's units of 1/256 character. For example, 140 pixels gives 20 characters or
				// 5120 units, and 30 pixels gives the minimum of 2048.
				sheet.setColumnWidth(c, Math.min(255 * 256, Math.max(8, gridColumns[columns.get(c)].getWidth() / 7) * 256));
			}
			int rowIndex = 1;
			for (GridItem item : getExportItems()) {
				Row row = sheet.createRow(rowIndex++);
				for (int c = 0; c < columns.size(); c++) {
					String text = getCellText(item, columns.get(c));
					Cell cell = row.createCell(c);
					Double number = toNumber(text);
					if (number != null) {
						cell.setCellValue(number);
					} else {
						cell.setCellValue(text);
					}
				}
			}
			workbook.write(out);
		} finally {
			workbook.close();
		}
	}

	/**
	 * @return 要导出的行
	 */
	protected List<GridItem> getExportItems() {
		List<GridItem> items = new ArrayList<GridItem>();
		for (GridItem item : grid.getItems()) {
			// Rows inside collapsed parents are not visible and are left out; with checkedOnly
			// set, only checked rows remain.
			if (item.isVisible() && (!checkedOnly || item.getChecked())) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * @return 单元格导出的文字
	 */
	protected String getCellText(GridItem item, int column) {
		String text = item.getText(column);
		// An empty cell in a checkable column exports 是 when its box is checked and stays empty
		// otherwise.
		if ((text == null || text.length() == 0) && grid.getColumn(column).getCheckable()) {
			return item.getChecked(column) ? "是" : "";
		}
		return text == null ? "" : text;
	}

	private static Double toNumber(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		// Text longer than 15 characters, or with a leading zero not followed by a point, stays
		// text. So 00123 stays text, while 0, 0.5 and 12.50 become numbers.
		if (t.length() == 0 || t.length() > 15 || (t.length() > 1 && t.startsWith("0") && !t.startsWith("0."))) {
			return null;
		}
		try {
			return Double.valueOf(t);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
