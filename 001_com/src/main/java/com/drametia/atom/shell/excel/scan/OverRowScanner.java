/*
 * Recognises the row that ends the data rows. Once an item has been read, a row whose name or
 * feature cell holds text while every other cell is blank counts as the end. The merged-region map
 * is built from the sheet once, in the constructor.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 结束扫描数据行的扫描器, 拥有合并单元格的信息
 * <p/>
 * 通过名称和特征列来判断是否是结束行
 */
public class OverRowScanner implements IRowScanner {

	private Map<Long, CellRangeAddress> mergeRegionMapping;

	public OverRowScanner(Sheet labSheet) {
		this.mergeRegionMapping = HSSFUtil.generateRangeMapping(labSheet);
	}

	/**
	 * @param row               行数据
	 * @param context           上下文
	 * @return 是否为合理的行
	 */
	@Override
	public boolean canDealRow(Row row, SheetContext context) {
		// While the context has no last item, no row is accepted.
		if (context.getLastItem() != null && isNameOrFeatureNotEmpty(row, context.getNameIndex(), context.getFeatureIndex()))
			return true;
		return false;
	}

	/**
	 * 名称和特征都为空时返回false；否则除名称和特征外的其余单元格都为空时返回true
	 */
	private boolean isNameOrFeatureNotEmpty(Row row, int nameIndex, int featureIndex) {
		boolean flag = true;
		if (isCellEmpty(row, nameIndex) && isCellEmpty(row, featureIndex)) return false;
		// The first non-blank cell outside the name and feature columns stops the loop and rejects
		// the row.
		for (int i = row.getFirstCellNum(), last = HSSFUtil.getLastCellNum(row); i < last; i++) {
			if (i == nameIndex || i == featureIndex) continue;
			Cell cell = row.getCell(i);
			if (cell != null) {
				if (!"".equals(HSSFUtil.getCellValueAsString(cell).trim())) {
					flag = false;
					break;
				}
			}
		}
		return flag;
	}

	private boolean isRowMergeCells(Row row, int cellIndex) {
		CellRangeAddress ra = mergeRegionMapping.get(HSSFUtil.getHashKeyByIndex(row.getRowNum(), cellIndex));
		if (ra != null) return true;
		return false;
	}

	private boolean isCellEmpty(Row row, int cellIndex) {
		// A negative column index counts as an empty cell, as does a missing cell or one holding
		// only whitespace.
		if (cellIndex < 0) return true;
		Cell cell = row.getCell(cellIndex);
		if (cell != null && cell.getCellStyle().getBorderTop() >= 0) {
			String value = HSSFUtil.getCellValueAsString(cell).trim();
			return "".equals(value);
		}
		return true;
	}
}
