/*
 * Builds a project with two priced listings through CalcTestEnv and loads the shipped report item
 * 分部分项清单计价表 from the 进度报表 group. It creates that item's data source class by reflection with the
 * project, fills the Jasper report, and exports it with the program's PDF and Word engines. It
 * then reads the text back with the PDF extractor and POI to check codes, names, units, quantities
 * and totals. user.dir is moved to ReportManager's code-source location for each test and restored
 * afterwards.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.export.DocExportEngine;
import com.drametia.atom.shell.report.export.PdfExportEngine;
import com.drametia.atom.shell.report.jasper.ReportFillManager;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.support.tools.ClassUtil;

import java.io.File;
import java.io.FileInputStream;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 随程序发布的报表库：清单计价表由其数据源（报表配置的 jrds）按工程的清单填充，经程序的导出引擎导出为 PDF 与 Word。
 */
public class ListingJRDataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This is saved so restore can put the JVM-wide property back; without that, later tests would
	 * run with the changed user.dir.
	 */
	private String userDir;

	@Before
	public void programFolder() throws Exception {
		// 程序目录（报表库 report/ 及其编译后的报表所在）
		userDir = System.getProperty("user.dir");
		// If ReportManager is loaded from a jar, user.dir becomes the jar file's own path rather
		// than a folder.
		System.setProperty("user.dir", new File(ReportManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
	}

	@After
	public void restore() {
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Each call adds one listing with one quota, passing qty twice to listingWithQuota. It adds
	 * one resource coded as the listing code plus rcjType, with the given price and amount 1, then
	 * sets the code, name and unit on the quota's owning Listing.
	 */
	private static void listing(Project project, String code, String name, String unit, String qty, String rcjType, double price) {
		Quota quota = CalcTestEnv.listingWithQuota(project, qty, qty);
		CalcTestEnv.content(quota, code + rcjType, rcjType, price, "1");
		Listing listing = (Listing) quota.getOwner();
		listing.setCode(code);
		listing.setName(name);
		listing.setCalcUnit(unit);
	}

	@Test
	public void shippedListingReportFilledFromProjectExportsToPdfAndDocx() throws Exception {
		CalcTestEnv.init();
		Project project = new Project();
		// The checks below expect 500 × 50 = 25000.00 for this listing, 320 × 10 = 3200.00 for the
		// next, and 28200.00 in all.
		listing(project, "010101001001", "平整场地", "m2", "500", "R", 50);
		listing(project, "010101002001", "挖一般土方", "m3", "320", "J", 10);
		project.calc();

		ReportItem item = new ReportManager().getReportItemByName("进度报表", "分部分项清单计价表");
		assertNotNull(item);
		// The class named by the item's jrds is created through its one-Object constructor with
		// the project as argument, using DataViewJRDataSource's class loader.
		DataViewJRDataSource<?> ds = (DataViewJRDataSource<?>) ClassUtil.newInstance(DataViewJRDataSource.class.getClassLoader(),
				item.getJrds(), new Class[] { Object.class }, new Object[] { project });
		// The same data source supplies both the fill parameters and the rows.
		JasperPrint print = JasperFillManager.fillReport(ReportFillManager.loadReport(item), ds.getParamaters(), ds);
		print.setName(item.getName());

		File pdf = new File(tmp.getRoot(), "a.pdf");
		// Each export engine is expected to return 0. Only page 1 of the PDF is read, so both
		// listings and the total must fit on it.
		assertEquals(0, new PdfExportEngine().export(pdf.getPath(), print, null, null));
		String pdfText = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
		// The extracted text is the assertion message, so a failure shows what the PDF actually
		// held.
		assertTrue(pdfText, pdfText.contains("010101001001") && pdfText.contains("500.00") && pdfText.contains("25000.00")
				&& pdfText.contains("010101002001") && pdfText.contains("3200.00") && pdfText.contains("28200.00"));

		File docx = new File(tmp.getRoot(), "a.docx");
		assertEquals(0, new DocExportEngine().export(docx.getPath(), print, null, null));
		String docText;
		try (FileInputStream in = new FileInputStream(docx)) {
			docText = new XWPFWordExtractor(new XWPFDocument(in)).getText();
		}
		// 50.00 is the first listing's unit price and 320.00 the second listing's quantity, both
		// formatted to two decimals.
		assertTrue(docText, docText.contains("平整场地") && docText.contains("m2") && docText.contains("50.00")
				&& docText.contains("挖一般土方") && docText.contains("320.00") && docText.contains("合计") && docText.contains("28200.00"));
	}
}
