/*
 * Builds a project with a 建筑面积 survey item of 1200 and one listing holding one quota with a labour
 * content, calculates it, and runs the economic-indicator composite over it. The composite
 * analyses the project against the 建安工程 template and writes an .xls file. The test then reads
 * fixed rows and cells of that file's first sheet back. A second test uses a template name the
 * library lacks, and expects no export path.
 */
package com.drametia.atom.shell.exportei.composite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 经济指标 分析指标：随程序发布的指标库 SystemData/JJZB.dat 有 JJZB.xls 的模板表与分部，分析结果按模板的行写入指标表
 * （造价指标的金额、单方指标，未归入分部的定额计入“其他”）。
 */
public class SimpleExportEICompositeTest {

	private String userDir;

	private Shell shell;

	/**
	 * Points user.dir at the test-classpath folder that holds SoftwareInfo.xml, so code resolving
	 * files from user.dir finds its data there; close disposes the shell and restores the saved
	 * value.
	 */
	@Before
	public void open() throws Exception {
		CalcTestEnv.init();
		userDir = System.getProperty("user.dir");
		File folder = new File(SimpleExportEICompositeTest.class.getResource("/SoftwareInfo.xml").toURI()).getParentFile();
		System.setProperty("user.dir", folder.getPath());
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
		System.setProperty("user.dir", userDir);
	}

	@Test
	public void analysisFillsTheIndicatorSheet() throws Exception {
		Project project = new Project();
		Survey survey = new Survey(project);
		SurveyItem area = new SurveyItem();
		area.setName("建筑面积");
		area.setValue("1200");
		survey.add(area);
		project.setSurvey(survey);
		UnitProject unit = new UnitProject();
		project.add(unit);
		SpecListing spec = new SpecListing();
		unit.add(spec);
		GrpListing grp = new GrpListing();
		spec.add(grp);
		Listing listing = new Listing();
		grp.add(listing);
		listing.setQtyExpr("1");
		Quota quota = new Quota();
		listing.add(quota);
		quota.setQtyExpr("2");
		CalcTestEnv.content(quota, "R001", "R", 120, "5");
		// The quota's amount works out as 120 × 5 × quota quantity 2 = 1200. That equals the 1200
		// area, so the per-area index checked below is 1.
		project.calc();

		// doSettingParams runs before the export here, and the resulting path is opened as an .xls
		// workbook; the file is deleted in finally even when an assertion fails.
		SimpleExportEIComposite composite = new SimpleExportEIComposite(shell, project, "建安工程", SWT.NONE);
		composite.doSettingParams();
		composite.doExportEconomicIndicator(project);

		try (FileInputStream in = new FileInputStream(composite.getExportPath())) {
			HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(0);
			assertEquals("建安工程", sheet.getSheetName());
			// 工程总造价：金额、单方指标（金额/建筑面积）
			assertEquals(1200d, sheet.getRow(15).getCell(5).getNumericCellValue(), 1e-9);
			assertEquals(1d, sheet.getRow(15).getCell(8).getNumericCellValue(), 1e-9);
			// 分部分项工程费指标：其他（工程量、金额）
			assertEquals("其他", sheet.getRow(25).getCell(1).getStringCellValue());
			assertEquals(2d, sheet.getRow(25).getCell(3).getNumericCellValue(), 1e-9);
			assertEquals(1200d, sheet.getRow(25).getCell(9).getNumericCellValue(), 1e-9);
		} finally {
			new File(composite.getExportPath()).delete();
		}
	}

	@Test
	public void failedAnalysisGivesNoExportPath() {
		Project project = new Project();
		project.add(new UnitProject());
		// 指标库里没有这个模板，分析失败
		SimpleExportEIComposite composite = new SimpleExportEIComposite(shell, project, "自定义指标表", SWT.NONE);
		composite.doExportEconomicIndicator(project);
		assertNull(composite.getExportPath());
	}
}
