/*
 * Tests the static period-file functions against db4o month files in the workbench month folder.
 * writeMonthFile opens the file directly with db4o, stores one PeriodInfo, commits and closes it.
 * The service then opens the file by name for queries. Before a file is replaced, closeDB4OFile
 * must be called so that the next query reads the new contents. Teardown closes FILE so an open
 * handle does not carry into the next test.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.PeriodInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 报告期文件：按材料编号查信息价；文件替换前关闭后，再查询读到新文件。
 */
public class PeriodInfoServiceImplTest {

	/**
	 * Only the file name is passed; both the service and writeMonthFile resolve it under the month
	 * folder.
	 */
	private static final String FILE = "2024年5月.zhj";

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Before
	public void useTempWorkbench() {
		// The month folder must exist before db4o can create a file in it.
		new File(SystemPathInfo.getMonthFilePath()).mkdirs();
	}

	@After
	public void restoreWorkbench() {
		PeriodInfoServiceImpl.closeDB4OFile(FILE);
	}

	@Test
	public void marketPriceIsQueriedByMaterialCodeAndReadAgainAfterClose() {
		writeMonthFile("0101001", "12.5");
		assertEquals("12.5", PeriodInfoServiceImpl.queryMaterialMarketPrice("0101001", FILE).getPriceStr());
		// An unknown code, an empty code or a missing file all give null.
		assertNull(PeriodInfoServiceImpl.queryMaterialMarketPrice("0101002", FILE));
		assertNull(PeriodInfoServiceImpl.queryMaterialMarketPrice("", FILE));
		assertNull(PeriodInfoServiceImpl.queryMaterialMarketPrice("0101001", "2024年6月.zhj"));

		// 下载新文件前先关闭
		PeriodInfoServiceImpl.closeDB4OFile(FILE);
		// The file is closed, deleted and rewritten; the next query returns 13 instead of 12.5.
		new File(SystemPathInfo.getMonthFilePath(), FILE).delete();
		writeMonthFile("0101001", "13");
		assertEquals("13", PeriodInfoServiceImpl.queryMaterialMarketPrice("0101001", FILE).getPriceStr());
	}

	@Test
	public void onlyFilesWithDb4oHeaderPassTheFormatCheck() throws Exception {
		// Four cases for the format check: a db4o header, an empty file, other content and a
		// missing file. Only the first passes.
		File empty = tmp.newFile("empty.zhj");
		File db4o = tmp.newFile("ok.zhj");
		Files.write(db4o.toPath(), "db4o....".getBytes(StandardCharsets.US_ASCII));
		File other = tmp.newFile("other.zhj");
		Files.write(other.toPath(), "<list/>".getBytes(StandardCharsets.US_ASCII));

		assertTrue(PeriodInfoServiceImpl.checkMonFileFormat(db4o.getPath()));
		assertFalse(PeriodInfoServiceImpl.checkMonFileFormat(empty.getPath()));
		assertFalse(PeriodInfoServiceImpl.checkMonFileFormat(other.getPath()));
		assertFalse(PeriodInfoServiceImpl.checkMonFileFormat(new File(tmp.getRoot(), "none.zhj").getPath()));
	}

	private static void writeMonthFile(String materialCode, String price) {
		PeriodInfo info = new PeriodInfo();
		info.setMaterialCode(materialCode);
		info.setPriceStr(price);
		// Closing after commit releases the file, so the service can open it afterwards.
		ObjectContainer db = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(),
				new File(SystemPathInfo.getMonthFilePath(), FILE).getPath());
		db.store(info);
		db.commit();
		db.close();
	}
}
