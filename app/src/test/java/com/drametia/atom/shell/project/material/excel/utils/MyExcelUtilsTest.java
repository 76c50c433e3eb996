/*
 * Checks MyExcelUtils against a small HSSF sheet. The TempWorkbench rule provides the root under
 * which the header configuration is written, and readHeader loads the SimpleXlsHeader list from
 * that file. The utils must then be called in order. First set the name and spec column titles.
 * Then call readExcel on the sheet to find the header row and the price column. Finally call
 * readExcelData, which builds one map per imported row, keyed by column title.
 */
package com.drametia.atom.shell.project.material.excel.utils;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.shell.project.material.excel.entity.SimpleXlsHeader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 从 Excel 导入材料价（MaterialExcelDialog 的读表）：列头配置从导入配置目录读取，单价列按配置的列名认出，
 * 数据行从表头行之后读起；只有名称的续行并入上一行，单价非数字的行不导入。
 */
public class MyExcelUtilsTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Before
	public void configDir() throws Exception {
		// readHeader is given only a file name, so the XML must sit in this directory under the
		// workbench root before the test runs.
		File dir = new File(tmp.getRoot(), "SystemData/excel导入配置");
		dir.mkdirs();
		Files.write(new File(dir, "MaterialExcelHeader.xml").toPath(), ("<list>\n"
				+ "  <SimpleXlsHeader title=\"名称\" operation=\"name\"><matchTitles><string>名称</string></matchTitles></SimpleXlsHeader>\n"
				+ "  <SimpleXlsHeader title=\"单价\" operation=\"price\"><matchTitles><string>单价</string><string>市场价</string></matchTitles></SimpleXlsHeader>\n"
				+ "</list>\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Numbers become numeric cells and strings become text cells. A null leaves its cell
	 * uncreated, which is how the continuation row gets a blank 序号.
	 */
	private static void row(Sheet sheet, int index, Object... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Number) {
				row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
			} else if (values[i] != null) {
				row.createCell(i).setCellValue((String) values[i]);
			}
		}
	}

	@Test
	public void readsPriceRowsAndJoinsContinuationRows() throws Exception {
		List<SimpleXlsHeader> headers = MaterialExcelUtil.readHeader("MaterialExcelHeader.xml");
		assertEquals(2, headers.size());
		try (HSSFWorkbook book = new HSSFWorkbook()) {
			Sheet sheet = book.createSheet("材料价格");
			row(sheet, 0, "序号", "名称", "规格", "单位", "市场价");
			row(sheet, 1, 1, "水泥", "P.O42.5", "t", 400);
			// This row has only a name, so it is joined to the previous row's name, giving 水泥(袋装).
			row(sheet, 2, null, "(袋装)");
			// The price 待定 is not a number, so this row is not imported.
			row(sheet, 3, 2, "钢筋", "HRB400", "t", "待定");
			row(sheet, 4, 3, "砂", "中砂", "m3", 120.5);

			MyExcelUtils utils = new MyExcelUtils(book, headers);
			utils.setMcName("名称");
			utils.setSpecName("规格");
			utils.readExcel(utils.getSheet("材料价格"));
			// The price column is found by matching the 市场价 title against the price header's match
			// titles.
			assertEquals("市场价", utils.getPriceName());
			utils.readExcelData();

			List<Map<String, Object>> data = utils.getDataList();
			assertEquals(2, data.size());
			assertEquals("水泥(袋装)", data.get(0).get("名称"));
			assertEquals("P.O42.5", data.get(0).get("规格"));
			assertEquals("砂", data.get(1).get("名称"));
			// The price comes back as a String, so it is parsed before comparing.
			assertEquals(120.5, Double.parseDouble((String) data.get(1).get("市场价")), 1e-9);
		}
	}
}
