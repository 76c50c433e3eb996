/*
 * Checks the report-period service over files in the local month-file directory. Each file is a
 * db4o database holding one ReportPeriodDataModel whose id and name are written by writeMonthFile.
 * The service lists material files (.zhj) that match name conditions in pages, returns a file's
 * raw bytes by id, and removes files by id. The tests close files through
 * PeriodInfoServiceImpl.closeDB4OFile by file name before reading bytes and again after each test.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.hyplat.app.util.QueryInfoBuilder;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.support.tools.ClassUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 报告期文件：本地报告期目录中的文件按名称条件分页列出，按报告期编号取内容、删除。
 */
public class ReportPeriodServiceImplTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Before
	public void useTempWorkbench() {
		// The month-file directory may not exist yet in a fresh workbench, and the files below are
		// written into it.
		new File(SystemPathInfo.getMonthFilePath()).mkdirs();
		ServiceFactory.registerService(IReportPeriodService.class, new ReportPeriodServiceImpl());
	}

	@After
	public void restore() {
		// list() is read after setup has created the directory. Every file name is closed before
		// the service is unregistered.
		for (String name : new File(SystemPathInfo.getMonthFilePath()).list()) {
			PeriodInfoServiceImpl.closeDB4OFile(name);
		}
		ServiceFactory.unRegisterService(IReportPeriodService.class);
	}

	@Test
	public void searchedFileIsListedAndItsContentDownloaded() throws Exception {
		// Three files: a .tbj with the same period name and a different .zhj period sit beside the
		// target. Only "南宁2024年05期.zhj" matches both non-empty conditions and is a material file.
		File may = writeMonthFile("南宁2024年05期.zhj", 7);
		writeMonthFile("南宁2024年06期.zhj", 8);
		writeMonthFile("南宁2024年05期.tbj", 9);
		IReportPeriodService service = ServiceFactory.createService(IReportPeriodService.class);

		// 信息价下载窗口的查询：地区、年月、名称都是名称包含
		QueryInfoBuilder query = new QueryInfoBuilder().addQueryInfo("name", "contains", "南宁", "and")
				.addQueryInfo("name", "contains", "2024年05期", "and").addQueryInfo("name", "contains", "", "and");
		// Page 1 of size 30 is large enough to hold every matching row.
		RequestPage page = new RequestPage();
		page.setCurrentPage(1);
		page.setPageSize(30);
		IResponseDataNPage result = service.selectMaterialFileList(query.toArray(), page);
		List<?> rows = (List<?>) result.getData();
		assertEquals(1, rows.size());
		ReportPeriodDataModel row = (ReportPeriodDataModel) rows.get(0);
		// The row name has no extension, and the id is the one stored inside the file (7).
		assertEquals("南宁2024年05期", row.getName());
		assertEquals(7, row.getId());

		// 下载：先关闭文件，取内容后写回同名文件
		PeriodInfoServiceImpl.closeDB4OFile(row.getName() + ".zhj");
		// The test closes the file just before getReportContent, and the result must equal the
		// file's bytes exactly. An id with no file (99) gives null.
		byte[] content = service.getReportContent(row.getId());
		assertArrayEquals(Files.readAllBytes(may.toPath()), content);
		assertNull(service.getReportContent(99));
	}

	@Test
	public void removeTakesIdsOfItsOwnKindAndReturnsThoseNotRemoved() throws Exception {
		File machine = writeMonthFile("2024年第二季度.tbj", 5);
		File material = writeMonthFile("2024年5月.zhj", 6);
		ReportPeriodServiceImpl service = new ReportPeriodServiceImpl();

		// Of ids 5 and 6, only 5 (the .tbj machine file) is removed. Id 6 (the .zhj material file)
		// comes back as not removed and its file is kept.
		assertEquals(Collections.singletonList("6"), service.removeMathingReportPeriodFiles(Arrays.asList("5", "6")));
		assertFalse(machine.exists());
		assertTrue(material.exists());
		assertEquals(1, service.queryMaterialFiles().size());
		assertTrue(service.queryMachineFiles().isEmpty());
	}

	/**
	 * ClassUtil.setValue writes the id field by name. The commit comes before the close so the
	 * stored object is in the file when the service opens it.
	 */
	private static File writeMonthFile(String fileName, long id) throws Exception {
		ReportPeriodDataModel info = new ReportPeriodDataModel();
		ClassUtil.setValue(info, "id", id);
		info.setName(fileName);
		File file = new File(SystemPathInfo.getMonthFilePath(), fileName);
		ObjectContainer db = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(), file.getPath());
		db.store(info);
		db.commit();
		db.close();
		return file;
	}
}
