/*
 * Writes a list of rows to a single-sheet .xls file with Apache POI. Subclasses supply only
 * getFieldValue. export builds the bold header row, asks for the value of every row and column,
 * sizes the columns and writes the workbook, and setCell chooses the cell type from the value's
 * class.
 */
package com.drametia.support.xls;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.drametia.support.log.HyLogUtil;

/**
 * 把对象列表导出为 Excel（.xls）：第一行为表头，之后每个对象一行，各列的值由 {@link #getFieldValue(Object, String)} 按表头给出。
 * 数值写为数字单元格，布尔写为布尔单元格，null 为空单元格，其他写为文字。
 *
 * @param <T> 行对象的类型
 */
public abstract class AbstractExcelExport<T> {

	private final List<T> datas;

	private final String[] headers;

	/**
	 * @param datas 各行的对象
	 * @param headers 各列的表头
	 */
	public AbstractExcelExport(List<T> datas, String[] headers) {
		this.datas = datas;
		this.headers = headers;
	}

	/**
	 * 对象在某列的值。
	 * @param t 行对象
	 * @param header 列的表头
	 */
	protected abstract Object getFieldValue(T t, String header);

	/**
	 * 写出到文件（已有的文件被替换）。
	 * @return 是否成功
	 */
	public boolean export(String fileName) {
		// Both resources are closed when the block ends, also on failure; opening the stream
		// creates or empties the file before anything is written.
		try (Workbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(fileName)) {
			Sheet sheet = workbook.createSheet();
			// One style and one font are made and shared by all header cells rather than one per
			// cell.
			CellStyle headerStyle = workbook.createCellStyle();
			Font bold = workbook.createFont();
			bold.setBold(true);
			headerStyle.setFont(bold);
			Row headerRow = sheet.createRow(0);
			for (int c = 0; c < headers.length; c++) {
				Cell cell = headerRow.createCell(c);
				cell.setCellValue(headers[c]);
				cell.setCellStyle(headerStyle);
			}
			// Data rows start at 1, below the header. The .xls format holds at most 65536 rows,
			// and POI throws a runtime exception beyond that, which the catch turns into false.
			int r = 1;
			if (datas != null) {
				for (T data : datas) {
					Row row = sheet.createRow(r++);
					for (int c = 0; c < headers.length; c++) {
						setCell(row.createCell(c), getFieldValue(data, headers[c]));
					}
				}
			}
			// Sizing runs after all rows exist, so the widths fit the data as well as the headers.
			for (int c = 0; c < headers.length; c++) {
				sheet.autoSizeColumn(c);
			}
			workbook.write(out);
			return true;
		} catch (IOException | RuntimeException e) {
			HyLogUtil.logError(AbstractExcelExport.class, "Cannot export " + fileName + ": " + e);
			return false;
		}
	}

	private static void setCell(Cell cell, Object value) {
		if (value == null) {
			// The cell has already been created, so a null value leaves it present but blank.
			return;
		}
		if (value instanceof Number) {
			// Every Number is written as a double, so a long above 2^53 or a BigDecimal with more
			// digits loses precision.
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else {
			// Any other value, dates included, is written as its toString text.
			cell.setCellValue(String.valueOf(value));
		}
	}
}
