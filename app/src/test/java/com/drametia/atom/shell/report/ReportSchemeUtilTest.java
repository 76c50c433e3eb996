package com.drametia.atom.shell.report;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 用户报表方案：旧版本方案在只读清单时不被改写。
 */
public class ReportSchemeUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String userDir;

	@Before
	public void useTempWorkbench() {
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.getRoot().getPath());
	}

	@After
	public void restore() {
		System.setProperty("user.dir", userDir);
	}

	@Test
	public void readingTheListWithoutReportsKeepsAnOldSchemesItems() throws Exception {
		ReportData list = new ReportData("用户方案");
		ReportSchemeItem scheme = new ReportSchemeItem();
		scheme.setName("我的方案");
		scheme.setRemark("用户方案");
		ReportItem item = new ReportItem();
		item.setName("封面");
		scheme.addItem(item);
		list.addItem(scheme);
		ReportSchemeUtil.writeSchemeAndSchemeList(list, scheme);

		ReportSchemeUtil.readUserReportSchemeList(false, true);

		assertEquals(1, ReportSchemeUtil.readReportItemByType("用户方案", "我的方案").size());
	}
}
