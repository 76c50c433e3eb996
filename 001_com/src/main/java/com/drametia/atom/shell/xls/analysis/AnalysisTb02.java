/*
 * Loads a spreadsheet sheet into text-only rows and finds which of the identifier's scheme headers
 * appear in it, so the values of one column can be read back. The constructor does all the
 * reading: it finds the header cells with HeaderAnalyzer, copies the scheme headers from a
 * Tb02Identify, and converts every non-null sheet row into an XlsRow. getSubProjectNames then
 * matches the scheme headers to the found header cells and lets the identifier mark each row. It
 * returns the trimmed 单项工程名称 value of each row marked 导入. Later changes to the sheet are not seen,
 * because the rows are captured once at construction.
 */
package com.drametia.atom.shell.xls.analysis;

import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.impl.Tb02Identify;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.CellType;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class AnalysisTb02 {
	protected final HeaderAnalyzer analyzer = new HeaderAnalyzer();
	private List<CellDescriptor> cellDescriptors;
	private List<XlsHeader> headers;
	private List<XlsRow> xlsRows;
	private Sheet currentSheet;
	private Tb02Identify tb02Identify;

	public AnalysisTb02(Sheet sheet) {
		this.currentSheet = sheet;
		// The descriptors are computed once here; autoMatchColumns relies on their order and takes
		// column indexes from them.
		this.cellDescriptors = analyzer.findHeaderCellDescriptor(sheet);
		this.tb02Identify = new Tb02Identify();
		// 从方案中复制表头出来
		headers = copyHeadersFromScheme(tb02Identify);
		// 填充内容
		xlsRows = fillXlsRows();
	}

	/**
	 * Builds a new list from getCopy of each scheme header, keeping the scheme's order.
	 */
	private List<XlsHeader> copyHeadersFromScheme(IXlsRowIdentify identify) {
		List<XlsHeader> schemeHeaders = new ArrayList<>();
		for (XlsHeader xlsHeader : identify.getHeaders()) {
			schemeHeaders.add(xlsHeader.getCopy());
		}
		return schemeHeaders;
	}

	private List<XlsRow> fillXlsRows() {
		List<XlsRow> allRows = new ArrayList<XlsRow>();
		// getLastRowNum is inclusive, hence the <= bound. Rows that are absent come back null and
		// are skipped, so a position in allRows can differ from the sheet row number.
		for (int rowNumOfSheet = 0; rowNumOfSheet <= this.currentSheet.getLastRowNum(); rowNumOfSheet++) {
			Row hRow = this.currentSheet.getRow(rowNumOfSheet);
			if (null == hRow) {
				continue;
			}
			// 先确定表格有多少列
			int colNum = 0;
			if (hRow.getLastCellNum() > colNum) {
				colNum = hRow.getLastCellNum();
			}
			XlsRow xlsRow = fillRow(hRow);
			allRows.add(xlsRow);
		}
		return allRows;
	}

	private XlsRow fillRow(Row hRow) {
		List<XlsCell> cells = new ArrayList<>();
		XlsRow row = new XlsRow(cells);

		// POI's getLastCellNum is one past the last cell index and is -1 for a row with no cells,
		// so such rows yield an empty XlsRow. Cells that are missing in the middle still produce
		// an empty-text XlsCell, so cells at columns 0 and 2 give three XlsCells with "" in the
		// middle, and positions stay aligned with column indexes.
		for (int cellNumOfSheet = 0; cellNumOfSheet < hRow.getLastCellNum(); cellNumOfSheet++) {
			Cell hcell = hRow.getCell(cellNumOfSheet);
			XlsCell cell = new XlsCell();
			String cellValue = "";

			if (null != hcell) {
				CellType curType = CellType.getCellType(hcell);
				cellValue = CellType.getCellValue(hcell, curType);
			}
			cell.setText(cellValue);
			row.addCell(cell);
		}
		return row;
	}

	public List<String> getSubProjectNames() {
		// Returns null rather than an empty list when the sheet had no rows.
		if (CollectionUtil.isEmpty(xlsRows)) {
			return null;
		}

		List<String> subProjectNames = new ArrayList<>();
		// 标识
		List<XlsHeader> matchHeaderList = autoMatchColumns();
		tb02Identify.identify(xlsRows, matchHeaderList);

		XlsProc proc = new XlsProc(matchHeaderList);
		for (XlsRow row : xlsRows) {
			if (!"导入".equals(row.getIdentityType())) {
				continue;
			}
			subProjectNames.add(proc.getTrimString(row, "单项工程名称").trim());
		}
		return subProjectNames;
	}

	/**
	 * Each descriptor that has a header name (newlines removed) is paired with the first scheme
	 * header that matches it and has not been used yet. A copy of that header gets its whitespace
	 * stripped from the title and takes the descriptor's column index. Headers are tracked by
	 * their original title, so each scheme header is used at most once: if two sheet columns both
	 * match one header, only the earlier descriptor wins. The result follows descriptor order, not
	 * scheme order.
	 */
	private List<XlsHeader> autoMatchColumns() {
		Set<String> handled = new HashSet<>();
		// 只匹配此文件中有的表头
		List<XlsHeader> matchHeaderList = new ArrayList<XlsHeader>();
		for (int index = 0; index < this.cellDescriptors.size(); index++) {
			CellDescriptor descriptor = this.cellDescriptors.get(index);
			if (StringUtil.isStringEmptyOrNull(descriptor.getHeaderName())) {
				continue;
			}
			for (XlsHeader header : headers) {
				String title = header.getTitle();
				if (handled.contains(title)) {
					continue;
				} else if (header.matches(descriptor.getHeaderName().replaceAll("\n", ""))) {
					XlsHeader copy = header.getCopy();
					copy.setTitle(copy.getTitle().replaceAll("\\s", ""));
					// 设置列号
					CellDescriptor cell = this.cellDescriptors.get(index);
					copy.setColumnIndex(cell.getColumnIndex());
					matchHeaderList.add(copy);
					handled.add(title);
					break;
				}
			}
		}
		return matchHeaderList;
	}
}
