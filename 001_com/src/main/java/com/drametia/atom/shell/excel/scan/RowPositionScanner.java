/*
 * Treats a row as a data row until its second cell contains the next subtitle name from the
 * context.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.support.tools.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * 通过小标题的位置来判断是否为数据行
 */
public class RowPositionScanner implements IRowScanner{

	public boolean canDealRow(Row row, SheetContext context) {
		// Column 1 is read regardless of the context's column indexes, and a row without that cell
		// is rejected.
		Cell cell = row.getCell(1);
		if(cell == null) return false;    //不处理小标题

		String nextTitleName = context.getNextTitleName();
		// With no next subtitle set, every row that has the cell is a data row.
		if(StringUtil.isEmpty(nextTitleName)) return true;

		String value = HSSFUtil.getCellValueAsString(cell);
		if(StringUtil.isEmpty(value)) return true;   // 空白处处理为数据行
		return !value.contains(nextTitleName);      // 只要不是包含下一个小标题名称的，都为数据行
	}

}
