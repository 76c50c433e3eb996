/*
 * Fills a report shipped with the program from a small calculated project, exports it through
 * PdfExportEngine and reads page 1 back as text. The fill follows ReportFillManager: parameters
 * from the report's own data source, then page parameters on top. user.dir is changed for each
 * test and restored afterwards, so the change does not reach other tests.
 */
package com.drametia.atom.shell.report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.ReportCompositeCtrl;
import com.drametia.atom.shell.report.jasper.ReportFillManager;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.mole.reportctrl.datasource.dataview.DataViewJRDataSource;
import com.drametia.support.tools.ClassUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 随程序发布的分部分项清单计价表：填充后经程序的 PDF 导出引擎导出，中文（报表字体扩展的字体）留在 PDF 中；
 * 自定义标题/副标题（工程参数 RCP.HEAD.报表名 / RCP.SUBHEAD.报表名）经报表参数 标题 / 副标题 进入报表。
 */
public class ShippedReportPdfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String userDir;

	@Before
	public void programFolder() throws Exception {
		userDir = System.getProperty("user.dir");
		// The old value is saved first so restore can put it back; the new one is the location of
		// the code source holding ReportManager.
		System.setProperty("user.dir", new File(ReportManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
	}

	@After
	public void restore() {
		System.setProperty("user.dir", userDir);
	}

	private static Project project() {
		CalcTestEnv.init();
		Project project = new Project();
		// Each row is code, name, unit and quantity; the quantity feeds both quantity arguments of
		// listingWithQuota.
		String[][] rows = { { "010101001001", "平整场地", "m2", "500" }, { "010101002001", "挖一般土方", "m3", "320" } };
		for (String[] row : rows) {
			Quota quota = CalcTestEnv.listingWithQuota(project, row[3], row[3]);
			// One content per quota with price 10 and content quantity 1, so the first row's total
			// of 500 × 10 = 5000.00 is what the PDF must show.
			CalcTestEnv.content(quota, row[0] + "R", "R", 10, "1");
			Listing listing = (Listing) quota.getOwner();
			listing.setCode(row[0]);
			listing.setName(row[1]);
			listing.setCalcUnit(row[2]);
		}
		project.calc();
		return project;
	}

	/** 如 ReportFillManager：数据源的参数，再加页面参数（pageParams） */
	private String pdfText(Project project, Map<String, Object> pageParams) throws Exception {
		ReportItem item = new ReportManager().getReportItemByName("进度报表", "分部分项清单计价表");
		// The data source class named by the report item is built reflectively through its
		// one-Object constructor, with the project as argument.
		DataViewJRDataSource<?> ds = (DataViewJRDataSource<?>) ClassUtil.newInstance(DataViewJRDataSource.class.getClassLoader(),
				item.getJrds(), new Class[] { Object.class }, new Object[] { project });
		// Copied so the page parameters do not go into the data source's own map; putAll
		// afterwards lets a page parameter override one of the same name.
		Map<String, Object> params = new HashMap<String, Object>(ds.getParamaters());
		params.putAll(pageParams);
		JasperPrint print = JasperFillManager.fillReport(ReportFillManager.loadReport(item), params, ds);
		print.setName(item.getName());
		File pdf = new File(tmp.getRoot(), "a.pdf");
		assertEquals(0, new PdfExportEngine().export(pdf.getPath(), print, null, null));
		return new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
	}

	@Test
	public void pdfKeepsTheChineseText() throws Exception {
		String text = pdfText(project(), new HashMap<String, Object>());
		for (String s : new String[] { "分部分项清单计价表", "项目编码", "平整场地", "挖一般土方", "合计", "第1页", "010101001001", "5000.00" }) {
			assertTrue(s + " in " + text, text.contains(s));
		}
	}

	@Test
	public void customTitleAndSubtitleReachTheReport() throws Exception {
		Project project = project();
		project.getProjectParam().setStringParam("RCP.HEAD.分部分项清单计价表", "TITLE-55");
		project.getProjectParam().setStringParam("RCP.SUBHEAD.分部分项清单计价表", "SUB-55");
		ReportItem item = new ReportManager().getReportItemByName("进度报表", "分部分项清单计价表");
		// getReportPageParam turns the two project parameters into the report's title and
		// subtitle; the default report name must then be gone from page 1.
		String text = pdfText(project, new ReportCompositeCtrl(null, project).getReportPageParam(project, item));
		assertTrue(text, text.contains("TITLE-55") && text.contains("SUB-55"));
		assertFalse(text, text.contains("分部分项清单计价表"));
	}
}
