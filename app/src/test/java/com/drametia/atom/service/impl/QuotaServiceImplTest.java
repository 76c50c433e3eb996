/*
 * Runs the local quota service end to end against a fresh TempWorkbench. Before each test,
 * IQuotaService, IContentService and IQuotaSpecialtyService implementations are registered in
 * ServiceFactory, and after each test they are unregistered. Quotas saved under library code
 * "User" are read back through the service, QuotaSearchHandler and ServerQuery, so all three must
 * see the same store. Standard adjustments saved under "D1" are checked through QuotaAdjustUtil
 * and GlobalParams as well as through the service. The last test covers the refusals: a repeated
 * quota number, contents for a quota the library lacks, and a second adjustment with the same
 * name.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.query.service.ServerQuery;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.service.inf.IQuotaSpecialtyService;
import com.drametia.atom.shell.listingconv.query.QuotaSearchHandler;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.adjust.model.AdjustDataModel;
import com.drametia.atom.transfer.adjust.model.QAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.query.SearchType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 定额库服务：补充定额的保存与查找，组成内容，标准换算，定额库（专业）列表。
 */
public class QuotaServiceImplTest {

	/**
	 * JUnit applies the rule around every test, so each test gets its own workbench and quotas
	 * saved in one test are not seen by the next.
	 */
	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	/**
	 * Comes from the factory, not from a direct constructor call, so calls go the same way the
	 * other readers reach the service.
	 */
	private IQuotaService service;

	/**
	 * The implementations are registered before createService, since the factory can only hand out
	 * a registered service. The content and specialty services are registered too because
	 * ServerQuery reads contents and specialties through them.
	 */
	@Before
	public void registerLocalServices() {
		ServiceFactory.registerService(IQuotaService.class, new QuotaServiceImpl());
		ServiceFactory.registerService(IContentService.class, new ContentServiceImpl());
		ServiceFactory.registerService(IQuotaSpecialtyService.class, new QuotaSpecialtyServiceImpl());
		service = ServiceFactory.createService(IQuotaService.class);
	}

	/**
	 * Unregisters all three so other test classes do not get these local implementations from the
	 * factory.
	 */
	@After
	public void restore() {
		ServiceFactory.unRegisterService(IQuotaService.class);
		ServiceFactory.unRegisterService(IContentService.class);
		ServiceFactory.unRegisterService(IQuotaSpecialtyService.class);
	}

	/** 补充定额，字段如 ListingGridComposite.genQuotaModel 与 SaveCustQuotaDialog 所填 */
	private static QuotaDataModel custQuota(String number, String name) {
		// Every quota made here has section code "01". The chapter-filtered search,
		// searchLocation("01", ...) and queryChapters all depend on both quotas sitting in chapter
		// 01.
		QuotaDataModel qm = new QuotaDataModel();
		qm.setNumber(number);
		qm.setName(name);
		qm.setUnit("m3");
		qm.setSectionCode("01");
		qm.setPrice(320.5);
		return qm;
	}

	private static ContentDataModel content(String materialCode, double qty, int sequence) {
		ContentDataModel model = new ContentDataModel();
		model.setMaterialCode(materialCode);
		model.setQty(qty);
		model.setSequence(sequence);
		return model;
	}

	/**
	 * The page data is untyped; the cast holds only because quota searches fill pages with
	 * QuotaDataModel rows.
	 */
	@SuppressWarnings("unchecked")
	private static List<QuotaDataModel> rows(IResponseDataNPage page) {
		return (List<QuotaDataModel>) page.getData();
	}

	@Test
	public void savedCustomQuotaIsFoundByDetailCheckAndSearch() {
		// The number is free before saving and taken afterwards, so checkQuotaCodeIsExit reads the
		// same store that createQuota writes.
		assertFalse(service.checkQuotaCodeIsExit("User", "BC-1"));
		service.createQuota("User", custQuota("BC-1", "砖基础"));
		service.createQuota("User", custQuota("BC-2", "混凝土垫层"));

		assertTrue(service.checkQuotaCodeIsExit("User", "BC-1"));
		// Looking up "bc-1" finds "BC-1", so detail lookup ignores case. The duplicate test below
		// expects creation to treat case the same way.
		QuotaDataModel found = service.queryQuotaDetail("User", "bc-1");
		assertEquals("砖基础", found.getName());
		// 取出的定额以库代码为定额库（ListingInsertAndReplaceUtil.updateQuota 设为 quotaDef）
		assertEquals("User", found.getSpec());
		// An unknown number and the right number under another library code both give null, so
		// lookups are scoped to the library.
		assertNull(service.queryQuotaDetail("User", "BC-9"));
		assertNull(service.queryQuotaDetail("D1", "BC-1"));

		// Field search on the 首字母 (initials) field with match type 1. The key "HNT" is expected to
		// put BC-2, 混凝土垫层, first.
		QuotaSearchHandler handler = new QuotaSearchHandler("User");
		handler.setKey("HNT");
		handler.setType(SearchType.FIELD);
		handler.setFieldName("首字母");
		handler.setMatchType(1);
		assertEquals("BC-2", rows(handler.search(new RequestPage(20, 1))).get(0).getNumber());
		// With the filter narrowed to chapter 01, both quotas still count (total 2). On the second
		// one-row page the only row is BC-2, which puts BC-1 before it.
		handler.setChapterCode("01");
		IResponseDataNPage page = handler.search(new RequestPage(1, 2));
		assertEquals(2, page.getResponsePage().getTotalCount());
		assertEquals("BC-2", rows(page).get(0).getNumber());
		// BC-2 sits at position 1 in chapter 01, after BC-1 at 0. A chapter that does not hold the
		// quota gives -1.
		assertEquals(1, handler.searchLocation("01", "BC-2"));
		assertEquals(-1, handler.searchLocation("02", "BC-2"));
		// 定额所在章节没有章节记录时名称即编码
		assertEquals("01", service.queryChapters("User", "").get(0).getChapterName());
	}

	@Test
	public void workContentWrittenForAQuotaIsItsWorkName() {
		service.createQuota("User", custQuota("BC-1", "砖基础"));
		// No work content has been written yet, so getWorkName gives null.
		assertNull(service.getWorkName("User", "BC-1"));
		// After the work content is stored, the quota's work code is its own number, and that code
		// is how getWorkName finds the text.
		service.updateQuotaWorkContent("User", custQuota("BC-1", "砖基础"), "调运砂浆、砌砖");
		assertEquals("调运砂浆、砌砖", service.getWorkName("User", "BC-1"));
		assertEquals("BC-1", service.queryQuotaDetail("User", "BC-1").getWorkCode());
	}

	@Test
	public void quotaContentsAreReadThroughTheContentService() {
		service.createQuota("User", custQuota("BC-1", "砖基础"));
		// Contents are added out of order, sequence 2 before sequence 1.
		service.createQuotaContent("User", "BC-1", content("0401", 0.52, 2));
		service.createQuotaContent("User", "BC-1", content("0001", 1.2, 1));

		// ServerQuery returns them ordered by sequence: "0001" (sequence 1) comes first and "0401"
		// with quantity 0.52 comes second. Asking under library "D1" gives nothing.
		List<ContentDataModel> contents = new ServerQuery().getContent("User", "BC-1");
		assertEquals(2, contents.size());
		assertEquals("0001", contents.get(0).getMaterialCode());
		assertEquals(0.52, contents.get(1).getQty(), 0);
		assertTrue(new ServerQuery().getContent("D1", "BC-1").isEmpty());

		// Removing the quota also removes its contents; the empty read afterwards depends on this.
		service.removeQuota("User", "BC-1");
		assertTrue(new ServerQuery().getContent("User", "BC-1").isEmpty());
	}

	@Test
	public void savedStandardAdjustmentIsFoundForItsQuotas() {
		AdjustDataModel adjust = new AdjustDataModel();
		adjust.setName("1-2自定义换算");
		adjust.setExpr("R*1.1");
		QAdjustDataModel link = new QAdjustDataModel();
		link.setQno("1-2");
		// The only link is to quota 1-2, so quota 1-1 never counts as having this adjustment.
		adjust.setModels(Collections.singletonList(link));
		service.createAdjust("D1", adjust);

		Quota quota = new Quota();
		quota.setQuotaDef("D1");
		quota.setCode("1-2");
		quota.setInnerCode("1-2");
		// With null as the first argument, the quota's library code and inner code joined by "|"
		// ("D1|1-2") are expected to land in the global standard-adjustment set.
		QuotaAdjustUtil.initHasStdAdjust(null, quota);
		assertTrue(GlobalParams.getStdAdjustSet().contains("D1|1-2"));

		assertTrue(service.hasStdAdjustByName("D1", "1-2自定义换算"));
		// From the codes 1-1 and 1-2, only the linked 1-2 comes back. getAdjust returns the
		// expression along with the set of linked codes.
		assertEquals(Arrays.asList("1-2"), service.getHasAdjQuotaCodes("D1", Arrays.asList("1-1", "1-2")));
		List<StdAdjustDataModel> models = service.getAdjust("D1", Arrays.asList("1-1", "1-2"));
		assertEquals("R*1.1", models.get(0).getExpr());
		assertEquals(Collections.singleton("1-2"), models.get(0).getLinkQuotaCodes());
		assertFalse(service.hasStdAdjust("D1", "1-1"));
	}

	@Test
	public void localSpecialtiesAreOnlyTheUserLibrary() {
		// Without a server only the user library is listed: name 用户补充定额, short name "User".
		List<AvailableQuotaSpecialty> specs = new ServerQuery().getQuotaSpecs();
		assertEquals(1, specs.size());
		assertEquals("用户补充定额", specs.get(0).getSpec());
		assertEquals("User", specs.get(0).getShortName());

		AvailableQuotaSpecialty system = new AvailableQuotaSpecialty();
		system.setShortName("D1");
		system.setCanUse(true);
		// D1 is marked usable before the refresh and ends up unusable, while User stays usable.
		// The refresh therefore clears usability for libraries other than the local one.
		new ServerQuery().refreshCanUseSpecs(Arrays.asList(system, specs.get(0)));
		// 系统定额库是否可用只能由服务端给出
		assertFalse(system.isCanUse());
		assertTrue(specs.get(0).isCanUse());
	}

	@Test
	public void duplicatesAndOrphanContentsAreRefused() {
		// The first save of BC-1 succeeds. Each of the three try blocks below checks that the
		// refusal leaves stored data unchanged.
		service.createQuota("User", custQuota("BC-1", "砖基础"));
		try {
			// "bc-1" clashes with "BC-1" even though the case differs. The save is refused and the
			// stored name stays 砖基础.
			service.createQuota("User", custQuota("bc-1", "毛石基础"));
			fail("编号重复的定额不能新建");
		} catch (RemoteBusinessException e) {
			assertEquals("砖基础", service.queryQuotaDetail("User", "BC-1").getName());
		}
		try {
			// BC-9 was never created, so adding contents to it is refused and no contents are
			// stored for it.
			service.createQuotaContent("User", "BC-9", content("0001", 1, 1));
			fail("库中没有的定额不能加组成");
		} catch (RemoteBusinessException e) {
			assertTrue(service.getQuotaContentList("User", "BC-9").isEmpty());
		}
		AdjustDataModel adjust = new AdjustDataModel();
		adjust.setName("换算");
		// The first adjustment with this name is accepted even without linked quotas. The second
		// identical name is rejected with exactly this message.
		service.createAdjust("User", adjust);
		try {
			service.createAdjust("User", adjust);
			fail("同名的换算不能新建");
		} catch (RemoteBusinessException e) {
			assertEquals("已存在相同名称的换算！", e.getMessage());
		}
	}
}
