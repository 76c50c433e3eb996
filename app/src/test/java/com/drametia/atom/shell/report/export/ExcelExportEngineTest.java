/*
 * Checks Excel export of a report: cells, footer, A4 page setup, and the file name used when
 * exporting to a folder. The first test builds a one-page JasperPrint in memory with two header
 * cells, two detail cells and a left-aligned page-footer text. It exports the page with
 * ExcelExportEngine to .xls and with ExcelXExportEngine to .xlsx, then reopens each file with POI
 * and applies the same checks. The second test takes a named report from ReportManager, exports it
 * into a folder and expects a file named after the report with .xls.
 */
package com.drametia.atom.shell.report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 报表导出为 Excel：单元格、页脚与 A4 页面设置；导出到文件夹时以报表名加 .xls 为文件名。
 */
public class ExcelExportEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every element is 100 × 20. Header elements at y 0 and detail elements at y 20 become rows 0
	 * and 1, and x 0 and 100 become columns 0 and 1.
	 */
	private static JRBasePrintText text(JasperPrint print, BandTypeEnum band, int y, int x, String value) {
		JRBasePrintText text = new JRBasePrintText(print.getDefaultStyleProvider());
		text.setX(x);
		text.setY(y);
		text.setWidth(100);
		text.setHeight(20);
		text.setText(value);
		text.setOrigin(new JROrigin("清单", band));
		return text;
	}

	private static JasperPrint print() {
		JasperPrint print = new JasperPrint();
		print.setName("分部分项工程量清单");
		print.setPageWidth(200);
		print.setPageHeight(100);
		JRBasePrintPage page = new JRBasePrintPage();
		page.addElement(text(print, BandTypeEnum.COLUMN_HEADER, 0, 0, "名称"));
		page.addElement(text(print, BandTypeEnum.COLUMN_HEADER, 0, 100, "合价"));
		page.addElement(text(print, BandTypeEnum.DETAIL, 20, 0, "钢筋"));
		page.addElement(text(print, BandTypeEnum.DETAIL, 20, 100, "12.50"));
		// Footer text at y 60, left aligned. check expects it in the Excel left footer, not in a
		// cell.
		JRBasePrintText footer = text(print, BandTypeEnum.PAGE_FOOTER, 60, 0, "编制人：张三");
		footer.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		page.addElement(footer);
		print.addPage(page);
		return print;
	}

	private Sheet export(AbstractExportEngine engine, String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// A return value of 0 is taken as success.
		assertEquals(0, engine.export(file.getPath(), print(), null, null));
		// WorkbookFactory detects .xls or .xlsx from the file content, so one helper reads both
		// outputs.
		Workbook workbook = WorkbookFactory.create(new FileInputStream(file));
		return workbook.getSheetAt(0);
	}

	@Test
	public void writesCellsFooterAndA4PageToXlsAndXlsx() throws Exception {
		check(export(new ExcelExportEngine(), "a.xls"));
		check(export(new ExcelXExportEngine(), "a.xlsx"));
	}

	@Test
	public void reportExportedToAFolderIsNamedAfterItWithXls() throws Exception {
		String userDir = System.getProperty("user.dir");
		// user.dir is a JVM-wide property, so it is pointed at the location ReportManager's
		// classes load from and restored in finally.
		System.setProperty("user.dir", new File(ReportManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		CalcTestEnv.init();
		Project project = new Project();
		// openAsActive registers a project helper; finally removes it so later tests do not see an
		// active project.
		ProjectHelper helper = CalcTestEnv.openAsActive(project);
		try {
			ReportItem item = new ReportManager().getReportItemByName("进度报表", "分部分项清单计价表");
			// Exports the single report item into the temporary folder and expects 0.
			assertEquals(0, new ExcelExportEngine().export(tmp.getRoot().getPath(), Arrays.asList(item), true,
					new ReportCompositeCtrl(null, project), null));
			assertTrue(new File(tmp.getRoot(), "分部分项清单计价表.xls").isFile());
		} finally {
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
			System.setProperty("user.dir", userDir);
		}
	}

	private static void check(Sheet sheet) {
		assertEquals("分部分项工程量清单", sheet.getSheetName());
		assertEquals("名称", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("合价", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals("钢筋", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals("12.50", sheet.getRow(1).getCell(1).getStringCellValue());
		// 页脚文字不进单元格，写入 Excel 页脚；其后的空行不导出
		assertEquals(2, sheet.getPhysicalNumberOfRows());
		assertEquals("编制人：张三", sheet.getFooter().getLeft());
		// A4 paper and horizontal centring are page settings the export writes into the sheet.
		assertEquals(PrintSetup.A4_PAPERSIZE, sheet.getPrintSetup().getPaperSize());
		assertTrue(sheet.getHorizontallyCenter());
	}
}
