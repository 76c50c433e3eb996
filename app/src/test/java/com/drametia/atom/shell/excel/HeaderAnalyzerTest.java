/*
 * Builds small workbooks in memory and runs the header analyzer on them, followed by the HSSFUtil
 * field guessing and cell helpers. One sheet has a title row, a main header, a sub-header under a
 * merged money column, and a data row. The other sheets cover a merged header with no sub-header,
 * and a sheet with no header at all. The last test reads cell values and the merged-region mapping
 * straight from the helpers.
 */
package com.drametia.atom.shell.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

/**
 * 导入Excel时的表头识别（HeaderAnalyzer）与按表头猜测字段（HSSFUtil.guessProperty / getPropertyIndex），
 * 如清单导入框 GrpListingExcelImportDialog 所用。
 */
public class HeaderAnalyzerTest {

	/** 标题行、两层表头（“金额”横跨综合单价与合价）、一行数据 */
	private static Sheet listingSheet(HSSFWorkbook book) {
		Sheet sheet = book.createSheet("分部分项");
		sheet.createRow(0).createCell(0).setCellValue("分部分项工程量清单");
		Row head = sheet.createRow(1);
		// The eighth header cell is blank and lies under the merge over columns 6 and 7, so the
		// names for those two columns come from row 2.
		String[] names = { "序号", "项目编码", "项目名称", "项目特征", "计量单位", "工程量", "金额(元)", "" };
		for (int i = 0; i < names.length; i++) {
			head.createCell(i).setCellValue(names[i]);
		}
		Row sub = sheet.createRow(2);
		sub.createCell(6).setCellValue("综合单价");
		sub.createCell(7).setCellValue("合价");
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 6, 7));
		Row data = sheet.createRow(3);
		data.createCell(0).setCellValue(1);
		data.createCell(1).setCellValue("010101001001");
		data.createCell(5).setCellValue(12.5);
		return sheet;
	}

	@Test
	public void findsTwoLevelHeaderAndGuessesFields() throws Exception {
		try (HSSFWorkbook book = new HSSFWorkbook()) {
			List<CellDescriptor> descriptors = new HeaderAnalyzer().findHeaderCellDescriptor(listingSheet(book));
			// There is one descriptor per header column; the merged columns are named by their
			// sub-header cells and not by 金额(元).
			assertEquals(8, descriptors.size());
			assertEquals("综合单价", descriptors.get(6).getHeaderName());
			assertEquals("合价", descriptors.get(7).getHeaderName());

			// guessProperty assigns an import field to each descriptor from its header name, and
			// getPropertyIndex returns the column that holds a field, here 0 through 7 in header
			// order.
			HSSFUtil.guessProperty(descriptors);
			assertEquals(0, HSSFUtil.getPropertyIndex(ImportField.NUMBER, descriptors));
			assertEquals(1, HSSFUtil.getPropertyIndex(ImportField.CODE, descriptors));
			assertEquals(2, HSSFUtil.getPropertyIndex(ImportField.NAME, descriptors));
			assertEquals(3, HSSFUtil.getPropertyIndex(ImportField.FEATURE, descriptors));
			assertEquals(4, HSSFUtil.getPropertyIndex(ImportField.UNIT, descriptors));
			assertEquals(5, HSSFUtil.getPropertyIndex(ImportField.QTY, descriptors));
			assertEquals(6, HSSFUtil.getPropertyIndex(ImportField.CTRL_PRICE, descriptors));
			assertEquals(7, HSSFUtil.getPropertyIndex(ImportField.CTRL_TOTAL, descriptors));
		}
	}

	@Test
	public void mergedHeaderWithoutSubHeaderShowsOnceUnlessColspanShown() throws Exception {
		try (HSSFWorkbook book = new HSSFWorkbook()) {
			Sheet sheet = book.createSheet();
			Row head = sheet.createRow(0);
			head.createCell(0).setCellValue("名称");
			head.createCell(1).setCellValue("单价");
			head.createCell(2);
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 2));
			// Without a sub-header, the merged 单价 over columns 1 and 2 yields a single descriptor,
			// so the default analyzer gives 2. The analyzer built with true gives one descriptor
			// per spanned column, 3 in all, and the third repeats the merged name.
			assertEquals(2, new HeaderAnalyzer().findHeaderCellDescriptor(sheet).size());
			List<CellDescriptor> shown = new HeaderAnalyzer(true).findHeaderCellDescriptor(sheet);
			assertEquals(3, shown.size());
			assertEquals("单价", shown.get(2).getHeaderName());
		}
	}

	@Test
	public void noHeaderGivesEmptyListAndMissingFieldGivesMinusOne() throws Exception {
		try (HSSFWorkbook book = new HSSFWorkbook()) {
			Sheet sheet = book.createSheet();
			sheet.createRow(0).createCell(0).setCellValue(3.0);
			// A row holding only a number has no header text, so the list is empty and
			// getPropertyIndex reports the missing field as -1.
			List<CellDescriptor> descriptors = new HeaderAnalyzer().findHeaderCellDescriptor(sheet);
			assertTrue(descriptors.isEmpty());
			assertEquals(-1, HSSFUtil.getPropertyIndex(ImportField.QTY, descriptors));
		}
	}

	@Test
	public void cellValuesAndMergeMapping() throws Exception {
		try (HSSFWorkbook book = new HSSFWorkbook()) {
			Sheet sheet = listingSheet(book);
			Row data = sheet.getRow(3);
			// The numeric 1 reads back as "1". Column 9, past the row's last cell, and index -1
			// both read as "". The range mapping has a key for row 1, column 7, which lies inside
			// the merged region, and none for the swapped pair 7, 1.
			assertEquals("1", HSSFUtil.getNumberCellValue(data, 0));
			assertEquals("010101001001", HSSFUtil.getValue(data, 1));
			assertEquals(12.5, HSSFUtil.getCellValueAsDouble(data.getCell(5)), 0);
			assertEquals("", HSSFUtil.getValue(data, 9));
			assertEquals("", HSSFUtil.getValue(data, -1));
			assertTrue(HSSFUtil.generateRangeMapping(sheet).containsKey(HSSFUtil.getHashKeyByIndex(1, 7)));
			assertNull(HSSFUtil.generateRangeMapping(sheet).get(HSSFUtil.getHashKeyByIndex(7, 1)));
			assertEquals("分部分项", HSSFUtil.getSheetNamesInWorkbook(book)[0]);
		}
	}
}
