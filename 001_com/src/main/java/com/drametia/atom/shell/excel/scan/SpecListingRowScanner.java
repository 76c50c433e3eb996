/*
 * Recognises listing rows in special sheet layouts by two tests. One takes a Chinese numeral
 * number such as 一 or 十二 with a non-empty code or name. The other takes a non-empty number whose
 * merged region spans the row's data columns, or a name cell starting with four spaces.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 通过序号来判断是否为列表算项一行数据
 * 用于在特殊表格中扫描判断
 */
public class SpecListingRowScanner implements IRowScanner{

	private static final String NUMBER_FOR_08 = "[一二三四五六七八九十]+";

	private Map<Long, CellRangeAddress> mergeRegionMapping;

	public SpecListingRowScanner(Sheet labSheet) {
		this.mergeRegionMapping = HSSFUtil.generateRangeMapping(labSheet);
	}

    public boolean canDealRow(Row row, SheetContext context) {
		String number = HSSFUtil.getValue(row, context.getNumberIndex());
		if (is08SpecExp(number, row, context) || isCXSpecExp(number, row, context)) return true;
        return false;
    }

	/**
	 * 判断是否为08特殊样式
	 * 特点：序号为一、二、三、四等，名称或编码不为空
	 */
	private boolean is08SpecExp(String number, Row row, SheetContext context) {
		String code = HSSFUtil.getCellValueAsString(row, context.getCodeIndex());
		String name = HSSFUtil.getCellValueAsString(row, context.getNameIndex());
		if (number.matches(NUMBER_FOR_08) && (!StringUtil.isStringEmptyOrNull(code) || !StringUtil.isStringEmptyOrNull(name)))
			return true;
		return false;
	}

	/**
	 * 针对特殊样式的表格进行处理
	 */
	private boolean isCXSpecExp(String number, Row row, SheetContext context) {
		String feature = HSSFUtil.getUnTrimValue(row, context.getNameIndex());
		// A name cell starting with four spaces is accepted even when the number is empty.
		if ((!"".equals(number) && isRowAllMergeCells(row, context, mergeRegionMapping)) || (feature != null && feature.startsWith("    ")))
			return true;
		return false;
	}

	/**
	 * 判断某一行的所有数据列是否全部都是合并单元格
	 */
	public static boolean isRowAllMergeCells(Row row, SheetContext context, Map<Long, CellRangeAddress> mergeRegionMapping) {
		boolean flag = false;
		int numberIndex = context.getNumberIndex();
		// A number cell without a left border rejects the row before the merged map is consulted.
		if (row.getCell(numberIndex).getCellStyle().getBorderLeft() < 1)
			return false;
		int lastIndex = row.getPhysicalNumberOfCells() - 1;
		CellRangeAddress ra = mergeRegionMapping.get(HSSFUtil.getHashKeyByIndex(row.getRowNum(), numberIndex));
		// The region must end on this row, and its last column must reach either numberIndex plus
		// the physical cell count minus one, or numberIndex plus the context's max column index.
		// For example, numberIndex 0 with 6 physical cells needs last column 5.
		if (ra != null)
			flag = ra.getLastRow() == row.getRowNum() && (ra.getLastColumn() == (numberIndex + lastIndex) || ra.getLastColumn() == numberIndex + context.getMaxColIndex());
		return flag;
	}

}
