/*
 * Reads a hand-built sheet 11 through FXBHelper.getFXB11Data and checks the resulting tree of
 * readers. Headers map each title to its column index, row() builds rows marked for import, and
 * the rows mix a stray listing, a division, a section, a listing with a follow-on quota line, and
 * one row marked not to import.
 */
package com.drametia.atom.shell.xls.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * 分项表（11表）读入：FXBHelper.getFXB11Data 把标为“导入”的行读成分部、章节、清单与定额。
 */
public class FXBHelperTest {

	/**
	 * Titles in column order; each one's index in the array becomes its header's column index.
	 */
	private static final String[] TITLES = { "序号", "清单编号", "项目名称及特征描述", "计量单位", "清单工程量", "定额编号", "定额名称",
			"定额单位", "定额工程量" };

	/**
	 * Builds a row with one cell per text, in the given order, and marks it IMPORT; a caller can
	 * override the mark afterwards.
	 */
	private static XlsRow row(String... texts) {
		XlsRow row = new XlsRow();
		for (String text : texts) {
			XlsCell cell = new XlsCell();
			cell.setText(text);
			row.addCell(cell);
		}
		row.setIdentityType(XlsRow.IMPORT);
		return row;
	}

	@Test
	public void readsDivisionsSectionsListingsAndQuotas() {
		List<XlsHeader> headers = new ArrayList<XlsHeader>();
		for (int i = 0; i < TITLES.length; i++) {
			XlsHeader header = new XlsHeader();
			header.setTitle(TITLES[i]);
			header.setColumnIndex(i);
			headers.add(header);
		}
		List<XlsRow> rows = new ArrayList<XlsRow>();
		// A listing that comes before any division row, so it lands in the first, empty reader.
		// Its quantity column is empty, yet getQty is expected to read "1", the same text as its
		// serial cell.
		rows.add(row("1", "010101001", "挖土方", "m3", "", "1-1", "人工挖土", "100m3", "0.5"));
		// Serial 一 with text only in column 1 opens the second reader, named by that text.
		rows.add(row("一", "土建工程", "", "", "", "", "", "", ""));
		// No serial, code 1.2 and a name: this row becomes a section at level 2, and the next
		// listing sits under it at level 3.
		rows.add(row("", "1.2", "基础", "", "", "", "", "", ""));
		rows.add(row("2", "010401001", "砖基础", "m3", "8", "4-1", "砖基础", "10m3", "0.8"));
		// Holds only a quota code and name fragment, so it is merged into the quota above: 4-1
		// plus 换 gives 4-1换, 砖基础 plus M5 gives 砖基础M5, and the quota count stays 1.
		rows.add(row("", "", "", "", "", "换", "M5", "", ""));
		XlsRow skipped = row("3", "010501001", "垫层", "m3", "2", "", "", "", "");
		skipped.setIdentityType(XlsRow.UNIMPORT);
		rows.add(skipped);
		XlsContent content = new XlsContent();
		content.setHeaders(headers);
		content.setRows(rows);

		List<SpecListingReader> readers = FXBHelper.getFXB11Data(content, false);
		assertEquals(2, readers.size());
		SpecListingReader first = readers.get(0);
		assertTrue("listings before any division go to an empty one", first.isEmpty());
		ListingReader dig = first.getListings().get(0);
		assertEquals("1", dig.getQty());
		assertEquals("0.5", dig.getQuotas().get(0).getQty());

		SpecListingReader civil = readers.get(1);
		assertEquals("土建工程", civil.getName());
		SectionReader section = civil.getSections().get(0);
		assertEquals(2, section.getLevel());
		ListingReader brick = section.getListings().get(0);
		assertEquals(3, brick.getLevel());
		assertEquals("8", brick.getQty());
		assertEquals(1, brick.getQuotas().size());
		assertEquals("4-1换", brick.getQuotas().get(0).getCode());
		assertEquals("砖基础M5", brick.getQuotas().get(0).getName());
	}
}
