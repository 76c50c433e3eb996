/*
 * Tests quota replace schemes stored as .h2.db files under the scheme folder. Saving a user scheme
 * needs the template file to exist first. The saved scheme is then found by name through
 * QuotaTranSchemesManager and searched by old quota number and specialty. Reopening the scheme
 * file returns the saved description. System schemes are written through keys shaped folder/name,
 * and deprecated-quota lookup reads only the scheme whose name contains 废弃. Saving with an empty
 * key, null models or a null key returns false.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.shell.quota.batch.util.QuotaTranScheme;
import com.drametia.atom.shell.quota.batch.util.QuotaTranSchemesManager;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 定额替换方案：保存为用户方案后按方案名查到替换定额与说明；废弃定额只在名称含“废弃”的系统方案中查。
 */
public class QuotaReplaceServiceImplTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	private final QuotaReplaceServiceImpl service = new QuotaReplaceServiceImpl();

	@Before
	public void useTempWorkbench() {
		ServiceFactory.registerService(IQuotaReplaceService.class, service);
	}

	@After
	public void restoreWorkbench() {
		ServiceFactory.unRegisterService(IQuotaReplaceService.class);
	}

	@Test
	public void savedUserSchemeFindsReplaceQuotasByCodeAndSpec() throws Exception {
		// 用户方案由模板文件复制而来
		File template = new File(SystemPathInfo.getQuotaReplaceSchemeFolder() + "template", "template.h2.db");
		// Folder and empty template file are created before saveUserScheme, which needs the
		// template to exist.
		template.getParentFile().mkdirs();
		template.createNewFile();
		QuotaTranSchemesManager manager = QuotaTranSchemesManager.getInstance();

		// Two models replace 1-1 under TJ05 and one under SZ05, so the specialty filter must keep
		// the SZ05 row out.
		assertTrue(manager.saveUserScheme("我的方案", Arrays.asList(model("1-1", "TJ05", "A1-1"),
				model("1-1", "TJ05", "A1-2"), model("1-1", "SZ05", "S1-1")), "土建换算"));

		QuotaTranScheme scheme = manager.getSchemeByName("我的方案", false);
		// Matches come back in save order, A1-1 then A1-2; an unknown quota number gives an empty
		// list.
		List<QuotaReplaceModel> found = scheme.findReplaceModel("1-1", "TJ05");
		assertEquals(2, found.size());
		assertEquals("A1-1", found.get(0).getNqno());
		assertEquals("A1-2", found.get(1).getNqno());
		assertTrue(scheme.findReplaceModel("1-2", "TJ05").isEmpty());
		// 重新读入的方案带回保存的说明
		assertEquals("土建换算", new QuotaTranScheme(new File(SystemPathInfo.getUserQuotaReplaceSchemeFolder()
				+ "用户方案", "我的方案.h2.db"), false).getSchemeDesc());
	}

	@Test
	public void deprecatedQuotasAreLookedUpOnlyInSystemSchemesNamedDeprecated() throws Exception {
		File sysFolder = new File(SystemPathInfo.getQuotaReplaceSchemeFolder() + "系统方案");
		sysFolder.mkdirs();
		// Empty scheme files are created first; saveQuotaReplaceModels addresses each one by
		// folder and file name without the extension.
		new File(sysFolder, "废弃定额.h2.db").createNewFile();
		new File(sysFolder, "土建装饰05转17.h2.db").createNewFile();
		service.saveQuotaReplaceModels("系统方案/废弃定额", Arrays.asList(model("1-1", "TJ05", "1-9")));
		service.saveQuotaReplaceModels("系统方案/土建装饰05转17", Arrays.asList(model("1-1", "TJ05", "A1-1")));

		// Both system schemes map 1-1 under TJ05, but only 1-9 from 废弃定额 is returned; A1-1 from
		// the other scheme is ignored.
		List<QuotaReplaceModel> found = service.findDeprecatedlQuotaReplaceModel("1-1", "TJ05");
		assertEquals(1, found.size());
		assertEquals("1-9", found.get(0).getNqno());
		assertTrue(service.findDeprecatedlQuotaReplaceModel("1-1", "SZ05").isEmpty());
	}

	@Test
	public void saveWithoutSchemeKeyOrModelsFails() {
		assertFalse(service.saveQuotaReplaceModels("", Collections.singletonList(model("1-1", "TJ05", "A1-1"))));
		assertFalse(service.saveQuotaReplaceModels("用户方案/A", null));
		assertFalse(service.saveDesc(null, "说明"));
	}

	private static QuotaReplaceModel model(String qno, String spec, String nqno) {
		QuotaReplaceModel model = new QuotaReplaceModel();
		model.setQno(qno);
		model.setSpec(spec);
		model.setNqno(nqno);
		// Every model gets the same new specialty; the tests vary only the old quota number, old
		// specialty and new quota number.
		model.setNspec("17");
		return model;
	}
}
