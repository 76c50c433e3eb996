/*
 * Checks the report list search filter against a small tree: a root holding two groups of named
 * reports.
 */
package com.drametia.atom.shell.report.jasper.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;

import org.junit.Test;

/**
 * 报表列表的查找（ReportDataGridComposite.setSearchKeyWord 用的过滤器）。
 */
public class ReportItemViewFilterTest {

	private static ReportItem item(String name) {
		ReportItem item = new ReportItem();
		item.setName(name);
		return item;
	}

	@Test
	public void keepsMatchingReportsAndTheGroupsHoldingThem() {
		ReportData root = new ReportData("招标控制价");
		ReportData group = new ReportData("单位工程");
		ReportData empty = new ReportData("其他");
		ReportItem summary = item("单位工程费汇总表");
		ReportItem listing = item("分部分项工程量清单与计价表");
		group.addItem(summary);
		group.addItem(listing);
		empty.addItem(item("规费"));
		root.addItem(group);
		root.addItem(empty);

		ReportItemViewFilter filter = new ReportItemViewFilter();
		// The viewer argument is null; the filter decides from parent and element alone.
		assertTrue("no keyword shows all", filter.select(null, root, empty));
		// The spaces around the keyword are ignored, since the summary report's name holds it
		// without them. A group stays while any of its reports matches, so the unit group stays
		// and the other group, whose only report does not match, is hidden.
		filter.setSearchText(" 汇总 ");
		assertTrue(filter.select(null, group, summary));
		assertFalse(filter.select(null, group, listing));
		assertTrue(filter.select(null, root, group));
		assertFalse(filter.select(null, root, empty));
		filter.setSearchText("");
		assertTrue(filter.select(null, group, listing));
	}
}
