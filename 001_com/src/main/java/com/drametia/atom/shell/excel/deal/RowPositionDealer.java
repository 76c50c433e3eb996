/*
 * Records the row number of each row it receives as the context's data stop row and changes
 * nothing else.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.shell.excel.SheetContext;

import org.apache.poi.ss.usermodel.Row;

/**
 * 此类用于只记录位置，不进行实际操作
 *
 */
public class RowPositionDealer implements IRowDealer {

	public void dealRow(Row row, SheetContext context) {
		context.setStopDataRowNum(row.getRowNum());
	}

	public void dealAllDataGot(SheetContext context) {
	}

}
