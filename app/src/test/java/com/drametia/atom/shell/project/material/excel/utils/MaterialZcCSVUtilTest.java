/*
 * Checks MaterialZcCSVUtil on files written to a temporary folder. Only rows typed 税前 are read,
 * and the price is the average of the non-empty monthly prices. A row with an empty type is
 * dropped, and an .xls workbook yields no rows.
 */
package com.drametia.atom.shell.project.material.excel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.shell.project.material.excel.entity.MaterialCsv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 从 CSV 导入材料价：只取“税前”行，单价为各月非空价格的平均（3 位小数）；xls 文件不当作 CSV。
 */
public class MaterialZcCSVUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsBeforeTaxRowsWithMonthlyAverage() throws Exception {
		File csv = tmp.newFile("zc.csv");
		Files.write(csv.toPath(), ("名称,规格,类型,1月,2月,3月\n"
				+ "水泥,P.O 42.5,税前,400,410,\n"
				+ "水泥,P.O 42.5,含税,452,463,470\n"
				+ "钢筋,HRB400,税前,,,\n").getBytes(StandardCharsets.UTF_8));
		MaterialZcCSVUtil util = new MaterialZcCSVUtil(csv.getPath());
		assertTrue(util.isChange());

		List<MaterialCsv> rows = util.read();
		// The 含税 row is skipped, leaving 水泥 and 钢筋 in file order.
		assertEquals(2, rows.size());
		assertEquals("水泥", rows.get(0).getName());
		assertEquals("P.O 42.5", rows.get(0).getSpec());
		// (400 + 410) / 2 = 405. The empty 3月 cell is left out of the average rather than counted
		// as 0.
		assertEquals(405.0, rows.get(0).getPrice(), 1e-9);
		assertEquals("no monthly price: 0", 0.0, rows.get(1).getPrice(), 1e-9);
	}

	@Test
	public void rowWithEmptyTypeIsSkipped() throws Exception {
		File csv = tmp.newFile("group.csv");
		Files.write(csv.toPath(), ("名称,规格,类型,1月\n"
				+ "水泥,P.O 42.5,税前,400\n"
				+ "地材,,,\n").getBytes(StandardCharsets.UTF_8));
		// The 地材 row has an empty spec and type, so only the 水泥 row is read.
		assertEquals(1, new MaterialZcCSVUtil(csv.getPath()).read().size());
	}

	@Test
	public void xlsFileGivesNoRows() throws Exception {
		File xls = tmp.newFile("zc.xls");
		// Writes a real but empty HSSF workbook, so the reader meets binary xls content under an
		// .xls name.
		try (org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook()) {
			book.createSheet("s");
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(xls)) {
				book.write(out);
			}
		}
		assertTrue(new MaterialZcCSVUtil(xls.getPath()).read().isEmpty());
	}
}
