/*
 * Reads the first sheet of a POI workbook into rows of text cells, then has a row identifier label
 * those rows against column headers found on the sheet. The instance keeps its own list of headers
 * taken through getCopy from the identifier. Before each identification these headers are cleared
 * and then refilled by XlsHeaderIdentifier. Callers construct the object, call setWorkBook, and
 * then read the rows, the available rows or the headers. Sheets of 200 rows or more are identified
 * inside a progress dialog.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.shell.xls.XlsHeaderIdentifier;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.CellType;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class AutoIdentifyExcel {

	/** 行数达到此值时带进度界面识别 */
	public static final int PROGESS_SIZE = 200;
	/** 行识别器 */
	private IXlsRowIdentify identify;
	/** 所有行 */
	private List<XlsRow> allRows = new ArrayList<>();
	/** 所有列 */
	private List<XlsHeader> headers = new ArrayList<>();
	/** 无效值集合 */
	private Set<String> invalidTypes;

	/**
	 * 构造<br>
	 */
	public AutoIdentifyExcel(IXlsRowIdentify identify) {
		this.identify = identify;
		// Headers are taken through getCopy into this instance's list, which resetHeaders clears
		// and identityRows refills.
		initHeadersFrom(identify);
		initUnavialbelSet();
	}

	private void initUnavialbelSet() {
		// These two identity types, together with an empty type, make isInvalidRow exclude a row
		// from getAvailableRows.
		this.invalidTypes = CollectionUtil.createSet(new String[] { "无效行", "不导入" });

	}

	private void initHeadersFrom(IXlsRowIdentify identify) {
		for (XlsHeader xlsHeader : identify.getHeaders()) {
			this.headers.add(xlsHeader.getCopy());
		}
	}

	private void resetHeaders() {
		for (XlsHeader header : headers) {
			header.clearColumn();
		}
	}

	public void setWorkBook(Workbook book) {
		// A null book or a null first sheet returns early and leaves the rows from the previous
		// read in place.
		if (book == null) {
			return;
		}
		Sheet sheetAt = book.getSheetAt(0);
		if (sheetAt == null) {
			return;
		}
		fillSheet(sheetAt);
	}

	private void fillSheet(Sheet sheet) {
		// Clearing first means a second workbook replaces the earlier rows instead of adding to
		// them.
		this.allRows.clear();
		fillXlsRows(sheet);
		performIdentityRows(sheet, this.allRows);
	}

	private void fillXlsRows(Sheet sheet) {
		// getLastRowNum is the last index, inclusive. Missing rows are skipped, so positions in
		// allRows can differ from sheet row numbers; for example, sheet rows 0 and 2 become
		// allRows entries 0 and 1.
		for (int rowNumOfSheet = 0; rowNumOfSheet <= sheet.getLastRowNum(); rowNumOfSheet++) {
			Row hRow = sheet.getRow(rowNumOfSheet);
			if (hRow == null) {
				continue;
			}
			int colNum = 0;
			if (hRow.getLastCellNum() > colNum) {
				colNum = hRow.getLastCellNum();
			}
			XlsRow xlsRow = fillRow(hRow);
			this.allRows.add(xlsRow);
		}

	}

	private XlsRow fillRow(Row hRow) {
		List<XlsCell> cells = new ArrayList<>();
		XlsRow row = new XlsRow(cells);
		// getLastCellNum is one past the last cell index, or -1 for a row with no cells. Missing
		// cells become empty text so that columns keep their positions: cells at 0 and 3 give four
		// XlsCells, with 1 and 2 empty.
		for (int cellNumOfSheet = 0; cellNumOfSheet < hRow.getLastCellNum(); cellNumOfSheet++) {
			Cell hcell = hRow.getCell(cellNumOfSheet);
			XlsCell cell = new XlsCell();
			String cellValue = "";
			if (hcell != null) {
				CellType curType = CellType.getCellType(hcell);
				cellValue = CellType.getCellValue(hcell, curType);
			}
			cell.setText(cellValue);
			row.addCell(cell);
		}
		return row;
	}

	private void performIdentityRows(Sheet sheet, List<XlsRow> rows) {
		// For example, 199 rows are identified directly, while 200 rows go through the progress
		// dialog.
		if (rows.size() < PROGESS_SIZE) {
			identityRows(sheet, rows);
		} else {
			identityRowsWithProgress(sheet, rows);
		}
	}

	private void identityRowsWithProgress(Sheet sheet, List<XlsRow> rows) {
		ProgressDialog progress = new ProgressDialog(ShellUtils.getActiveShell(), "读入excel中");
		progress.setCancelable(false);
		try {
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// The monitor only gets a start and a done call, with no steps per row.
					// Exceptions from the run are printed, and the rows may be left unidentified.
					monitor.beginTask("导入中", rows.size());
					identityRows(sheet, rows);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** 识别行 */
	private void identityRows(Sheet sheet, List<XlsRow> rows) {
		// Resetting first stops column positions found on an earlier sheet from carrying over into
		// this sheet's identification.
		resetHeaders();
		XlsHeaderIdentifier headerIdentifier = new XlsHeaderIdentifier();
		headerIdentifier.identityHeader(this.headers, sheet);
		this.identify.identify(rows, this.headers);
	}

	/** 是否是无效行 */
	private boolean isInvalidRow(XlsRow row) {
		String identityType = row.getIdentityType();
		// A row the identifier gave no type to counts as invalid, just like the two excluded
		// types.
		if (StringUtil.isStringEmptyOrNull(identityType) || invalidTypes.contains(identityType)) {
			return true;
		}
		return false;
	}

	/** 获得excel的总列数 */
	public int getColumnSize() {
		// Rows can differ in length, so the widest row sets the column count; with no rows the
		// count is 0.
		int max = 0;
		for (XlsRow row : allRows) {
			int size = row.getCells().size();
			max = max > size ? max : size;
		}
		return max;
	}

	/** 首列的坐标 */
	public int getXlsColStartPos() {
		// Column positions are reported starting from 1.
		return 1;
	}

	/** 获得可插入的行 */
	public List<XlsRow> getAvailableRows() {
		// A new list is built on each call, keeping the original row order.
		List<XlsRow> availableRows = new ArrayList<>();
		for (XlsRow xlsRow : allRows) {
			if (!isInvalidRow(xlsRow)) {
				availableRows.add(xlsRow);
			}
		}
		return availableRows;
	}

	/**
	 * Returns the live list, so changes made by a caller affect this instance.
	 */
	public List<XlsHeader> getHeaders() {
		return headers;
	}

	public List<XlsRow> getAllRows() {
		return allRows;
	}

}
