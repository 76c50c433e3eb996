/*
 * Scans the first rows of a sheet for its header row and turns that row into column descriptors,
 * which HSSFUtil.guessProperty can then map to import fields. The merged-region map is built once
 * and passed through the header search and the text lookups. As a result, every cell inside a
 * merged region reads the text of the region's top-left cell.
 */
package com.drametia.atom.shell.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 找出工作表的表头行，并给出每个表头列的名称与列号。
 * <p>
 * 表头行取前若干行中非数字文字格最多的一行（至少两格，并列时取靠前的）。表头格横向合并时，若下一行
 * 在这些列上有文字（两层表头），用下一行的文字作各列的表头；否则只在合并区的首列给出一个表头，
 * 除非设置了显示合并单元格列，这时合并区的每一列都给出同名表头。
 */
public class HeaderAnalyzer {

	/** 寻找表头时查看的行数 */
	private static final int MAX_SCAN_ROWS = 30;

	/**
	 * When true, every column under a horizontally merged header cell gets its own descriptor
	 * carrying the shared name.
	 */
	private boolean needShowColspanCell;

	public HeaderAnalyzer() {
		this(false);
	}

	public HeaderAnalyzer(boolean needShowColspanCell) {
		this.needShowColspanCell = needShowColspanCell;
	}

	public void setNeedShowColspanCell(boolean needShowColspanCell) {
		this.needShowColspanCell = needShowColspanCell;
	}

	/**
	 * 表头列（按列号先后），找不到表头时为空表；返回的表可以修改
	 */
	public List<CellDescriptor> findHeaderCellDescriptor(Sheet sheet) {
		List<CellDescriptor> descriptors = new ArrayList<CellDescriptor>();
		if (sheet == null) {
			return descriptors;
		}
		Map<Long, CellRangeAddress> ranges = HSSFUtil.generateRangeMapping(sheet);
		Row headerRow = findHeaderRow(sheet, ranges);
		if (headerRow == null) {
			return descriptors;
		}
		int rowNum = headerRow.getRowNum();
		Row nextRow = sheet.getRow(rowNum + 1);
		int last = HSSFUtil.getLastCellNum(headerRow);
		for (int col = 0; col < last; col++) {
			CellRangeAddress range = ranges.get(HSSFUtil.getHashKeyByIndex(rowNum, col));
			String name = getText(sheet, ranges, rowNum, col);
			// Only a merge that spans more than one column counts here; a purely vertical merge is
			// treated as a single column.
			boolean colspan = range != null && range.getFirstColumn() != range.getLastColumn();
			if (colspan) {
				// The row below serves as a second header level only when the header merge does
				// not itself reach into that row; for example, a merge over rows 3 to 4 means row
				// 4 is not read.
				String subName = nextRow == null || range.getLastRow() > rowNum ? "" : getText(sheet, ranges, rowNum + 1, col);
				if (!subName.isEmpty()) {
					descriptors.add(new CellDescriptor(subName, col));
					continue;
				}
				// Without a sub-header, only the first column of the region keeps the shared name,
				// unless needShowColspanCell is set.
				if (col != range.getFirstColumn() && !needShowColspanCell) {
					continue;
				}
			}
			if (!name.isEmpty()) {
				descriptors.add(new CellDescriptor(name, col));
			}
		}
		return descriptors;
	}

	private Row findHeaderRow(Sheet sheet, Map<Long, CellRangeAddress> ranges) {
		Row best = null;
		// Starting the count at 1 means a row needs at least two qualifying cells, and the strict
		// comparison keeps the earliest row when rows tie.
		int bestCount = 1;
		// Scanning stops at the sheet's last row or 30 rows past its first row, whichever comes
		// first.
		int lastRow = Math.min(sheet.getLastRowNum(), sheet.getFirstRowNum() + MAX_SCAN_ROWS);
		for (int r = Math.max(sheet.getFirstRowNum(), 0); r <= lastRow; r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			int count = 0;
			for (int col = 0, last = HSSFUtil.getLastCellNum(row); col < last; col++) {
				CellRangeAddress range = ranges.get(HSSFUtil.getHashKeyByIndex(r, col));
				// Cells inside a merge but to the right of its first column are skipped, so a wide
				// merged title counts only once.
				if (range != null && range.getFirstColumn() != col) {
					continue;
				}
				String text = getText(sheet, ranges, r, col);
				// Numeric text does not count, so data rows full of numbers lose to a text header.
				if (!text.isEmpty() && !isNumber(text)) {
					count++;
				}
			}
			if (count > bestCount) {
				bestCount = count;
				best = row;
			}
		}
		return best;
	}

	/**
	 * 格的文字，合并区内的格取合并区首格的文字
	 */
	private String getText(Sheet sheet, Map<Long, CellRangeAddress> ranges, int rowNum, int col) {
		CellRangeAddress range = ranges.get(HSSFUtil.getHashKeyByIndex(rowNum, col));
		if (range != null) {
			rowNum = range.getFirstRow();
			col = range.getFirstColumn();
		}
		return HSSFUtil.getValue(sheet.getRow(rowNum), col);
	}

	private boolean isNumber(String text) {
		try {
			// Accepts anything Double.parseDouble accepts, including forms such as 1e3 or NaN.
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
