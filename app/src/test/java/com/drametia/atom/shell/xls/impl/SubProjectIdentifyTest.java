/*
 * Runs SubProjectIdentify over two one-cell rows under a single name header at column 0, and
 * checks the identity type set on each row.
 */
package com.drametia.atom.shell.xls.impl;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * 工程项目造价汇总表：只有单项工程行标为“导入”，合计行不导入。
 */
public class SubProjectIdentifyTest {

	@Test
	public void spacedTotalRowIsNotImported() {
		XlsHeader header = new XlsHeader();
		header.setTitle("单项工程名称");
		header.setColumnIndex(0);
		List<XlsHeader> headers = new ArrayList<XlsHeader>();
		headers.add(header);
		List<XlsRow> rows = new ArrayList<XlsRow>();
		// The second label has spaces inside it, yet it is still expected to be marked invalid
		// rather than imported, so the spacing does not hide the total row.
		for (String text : new String[] { "教学楼", "合  计" }) {
			XlsCell cell = new XlsCell();
			cell.setText(text);
			XlsRow row = new XlsRow();
			row.addCell(cell);
			rows.add(row);
		}
		new SubProjectIdentify().identify(rows, headers);
		assertEquals("导入", rows.get(0).getIdentityType());
		assertEquals("无效行", rows.get(1).getIdentityType());
	}
}
