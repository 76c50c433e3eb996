/*
 * Writes a user report scheme holding one item together with the scheme list, reads the user
 * scheme list back, and checks that the scheme still holds its single item afterwards.
 */
package com.drametia.atom.shell.report;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;

import org.junit.Rule;
import org.junit.Test;

/**
 * 用户报表方案：旧版本方案在只读清单时不被改写。
 */
public class ReportSchemeUtilTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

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

		// Reading the list must leave the scheme untouched; the item count is looked up again by
		// type and name only after this call.
		ReportSchemeUtil.readUserReportSchemeList(false, true);

		assertEquals(1, ReportSchemeUtil.readReportItemByType("用户方案", "我的方案").size());
	}
}
