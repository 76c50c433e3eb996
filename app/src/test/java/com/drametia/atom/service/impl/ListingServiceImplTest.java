/*
 * Tests the listing-library service end to end on a temporary workbench. Each test seeds data
 * either through saveListing or by writing rows straight into a named table of a library key with
 * LocalLibraryStore.save. It then reads the data back through the service, the search handlers,
 * WorkContentServiceImpl or EnterpriseListingServiceImpl. Setup registers this class's own service
 * instance and a quota service with ServiceFactory and binds PRJ to LISTING13, and teardown
 * unregisters both. Every query made through PRJ therefore resolves to LISTING13.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.service.inf.IListingQuotaService;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IListingService.ListingDBDef;
import com.drametia.atom.shell.listingconv.query.ListingGuideSearchHandler;
import com.drametia.atom.shell.listingconv.query.select.SelListingSearchHandler;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.query.SearchType;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 清单库服务：保存的清单项按项目的清单库查到、检索与分页定位；章节；项目特征、计量规则、工作内容；清单指引；企业清单。
 */
public class ListingServiceImplTest {

	/**
	 * Project key bound to LISTING13 in setup; calls that take PRJ instead of a library key depend
	 * on that binding.
	 */
	private static final String PRJ = "prj-listing-13";

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	/**
	 * The same instance is registered with ServiceFactory and called directly, so handler lookups
	 * and direct calls reach one object.
	 */
	private final ListingServiceImpl service = new ListingServiceImpl();

	@Before
	public void registerLocalService() {
		ServiceFactory.registerService(IListingService.class, service);
		ServiceFactory.registerService(IListingQuotaService.class, new ListingQuotaServiceImpl());
		// Without this binding PRJ would fall back to the default library, and the PRJ-keyed
		// queries below would find nothing saved here.
		ListingDBDef.setListingDB(PRJ, ListingDBDef.LISTING13);
	}

	@After
	public void restore() {
		// Unregistering both services keeps these local implementations from leaking into later
		// test classes.
		ServiceFactory.unRegisterService(IListingService.class);
		ServiceFactory.unRegisterService(IListingQuotaService.class);
	}

	@Test
	public void savedListingIsFoundInTheProjectsLibraryAndBySearch() {
		// The true flag marks a new record. Two listings go under section 010101 and one under
		// 010201, which gives the chapter filter below something to exclude.
		service.saveListing(PRJ, listing("010101001", "平整场地", "010101"), true);
		service.saveListing(PRJ, listing("010101002", "挖一般土方", "010101"), true);
		service.saveListing(PRJ, listing("010201001", "地基强夯", "010201"), true);

		// queryListingDetail takes either a library definition string, as here, or a project key,
		// as in the next test.
		ListingDataModel found = service.queryListingDetail(ListingDBDef.LISTING13.getListingDBDef(), "010101002");
		assertEquals("挖一般土方", found.getName());
		assertEquals("LISTING13", found.getListingDef());
		// A miss returns a model whose number is null rather than null itself, so callers must
		// check getNumber().
		assertNull(service.queryListingDetail(ListingDBDef.GBLISTING13.getListingDBDef(), "010101002").getNumber());
		// 没有登记清单库的项目用 2008 清单库
		assertNull(service.queryListingDetail("prj-unknown", "010101002").getNumber());

		// Chapter 0101 matches 010101001 and 010101002. RequestPage(1, 2) is one row per page,
		// page 2, so the total is 2 and the single row is the second listing.
		SelListingSearchHandler handler = new SelListingSearchHandler(PRJ);
		handler.setChapterCode("0101");
		IResponseDataNPage page = handler.search(new RequestPage(1, 2));
		assertEquals(2, page.getResponsePage().getTotalCount());
		assertEquals("010101002", ((ListingDataModel) ((List<?>) page.getData()).get(0)).getNumber());
		// searchLocation gives the zero-based position within the chapter: 010101002 is at index 1
		// of 0101. It returns -1 when the code is outside the chapter.
		assertEquals(1, handler.searchLocation("0101", "010101002"));
		assertEquals(-1, handler.searchLocation("0102", "010101002"));

		// The chapter filter 0101 stays set, so the initials key "wy" narrows the two chapter rows
		// down to exactly one.
		handler.setKey("wy");
		handler.setMatchType(1);
		handler.setType(SearchType.FIELD);
		handler.setFieldName("首字母");
		assertEquals(1, handler.search(new RequestPage(25, 1)).getResponsePage().getTotalCount());
	}

	@Test
	public void saveRulesAndRemove() {
		service.saveListing(PRJ, listing("010101001", "平整场地", "010101"), true);
		// Each rejection must surface as IllegalArgumentException: a duplicate number saved as
		// new, an update (false) of a number not in the library, and a listing with no number.
		expectRejected(() -> service.saveListing(PRJ, listing("010101001", "重复", "010101"), true));
		expectRejected(() -> service.saveListing(PRJ, listing("010101009", "库中没有", "010101"), false));
		expectRejected(() -> service.saveListing(PRJ, listing(null, "没有编号", "010101"), true));

		// Editing follows query, change, then save with false; the changed name is read back.
		ListingDataModel edited = service.queryListingDetail(PRJ, "010101001");
		edited.setName("平整场地（改）");
		service.saveListing(PRJ, edited, false);
		assertEquals("平整场地（改）", service.queryListingDetail(PRJ, "010101001").getName());

		// After removal the lookup gives the empty model again, with a null number.
		service.removeListing(PRJ, "010101001");
		assertNull(service.queryListingDetail(PRJ, "010101001").getNumber());
	}

	@Test
	public void chaptersAreListedLevelByLevel() {
		// Chapters are saved out of order and at three depths, to show that listing sorts by code
		// and returns only one level at a time.
		LocalLibraryStore.save("listing-chapter", "LISTING13",
				Arrays.asList(chapter("0101", "土方工程"), chapter("01", "土石方工程"), chapter("010101", "土方"),
						chapter("02", "地基处理")));

		// An empty parent code yields the top level, 01 then 02. Parent 01 yields only its direct
		// child 0101, not the grandchild 010101.
		List<Chapter> top = service.queryChapters(PRJ, "");
		assertEquals(Arrays.asList("01", "02"), Arrays.asList(top.get(0).getChapterCode(), top.get(1).getChapterCode()));
		assertEquals("0101", service.queryChapters(PRJ, "01").get(0).getChapterCode());
		assertEquals(1, service.queryChapters(PRJ, "01").size());
		// getChapterByCode takes the library key, not the project key.
		assertEquals("土方", service.getChapterByCode("LISTING13", "010101").getChapterName());
		// An unknown chapter gives null, and a library with no chapter rows gives an empty list.
		assertNull(service.queryChapter(PRJ, "03"));
		assertTrue(service.queryChapters(ListingDBDef.LISTING08.getListingDBDef(), "").isEmpty());
	}

	@Test
	public void charactersMeasureRuleAndWorkContentsOfAListing() throws Exception {
		ListingDataModel model = listing("010101001", "平整场地", "010101");
		model.setInerCode("IN-1");
		// Work contents are numbered 1 and 2; WorkContentServiceImpl returns their names in that
		// order.
		model.setListingWorkContentTuples(new Tuples<String, Integer>().add("土方挖填", 1).add("场地找平", 2));
		service.saveListing(PRJ, model, true);
		// Both characters share code 1 but belong to different listings, so the option list for
		// code 1 merges across listings.
		LocalLibraryStore.save("listing-character", "LISTING13",
				Arrays.asList(character("010101001", 1, "土壤类别", "一类土", "二类土"),
						character("010101002", 1, "土壤类别", "三类土")));
		ListingServiceImpl.MeasureRule rule = new ListingServiceImpl.MeasureRule();
		rule.listingCode = "010101001";
		rule.ruleName = "按设计图示尺寸以建筑物首层面积计算";
		LocalLibraryStore.save("listing-measurerule", "LISTING13", Arrays.asList(rule));

		// Looking up by inner code IN-1 resolves to listing 010101001, whose character was saved
		// under its number.
		assertEquals("土壤类别", service.getCharacterData(PRJ, "IN-1").get(0).getName());
		// Options come in order: the two from 010101001, then the one from 010101002.
		assertEquals(Arrays.asList("一类土", "二类土", "三类土"), service.getCharaterOptions(PRJ, 1));
		assertEquals(rule.ruleName, service.getMeasureRuleName(PRJ, "010101001"));
		assertEquals(Arrays.asList("土方挖填", "场地找平"),
				new WorkContentServiceImpl().getListingWContents("LISTING13", "010101001"));

		// Removing a listing also drops its characters and measure rule. Only the option from
		// 010101002 is left for code 1.
		service.removeListing(PRJ, "010101001");
		assertTrue(service.getCharacterData(PRJ, "010101001").isEmpty());
		assertNull(service.getMeasureRuleName(PRJ, "010101001"));
		assertEquals(1, service.getCharaterOptions(PRJ, 1).size());
	}

	@Test
	public void listingGuideFindsTheQuotasOfAWorkContent() {
		// Quota 1-1 guides work content 1, and quotas 1-2 and 1-3 guide work content 2.
		LocalLibraryStore.save("listing-quota", "FJ2017",
				Arrays.asList(guide("010101001", 1, "1-1"), guide("010101001", 2, "1-2"), guide("010101001", 2, "1-3")));

		ListingGuideSearchHandler handler = new ListingGuideSearchHandler("FJ2017");
		// Work content 2 matches two guides; one row per page, page 2, gives 1-3.
		handler.setData(PRJ, "010101001", 2);
		IResponseDataNPage page = handler.search(new RequestPage(1, 2));
		assertEquals(2, page.getResponsePage().getTotalCount());
		assertEquals("1-3", ((QuotaDataModel) ((List<?>) page.getData()).get(0)).getNumber());
		// 企业清单不带清单编码，没有指引
		handler.setData(null, null, 0);
		assertEquals(0, handler.search(new RequestPage(25, 1)).getResponsePage().getTotalCount());
	}

	@Test
	public void enterpriseListingIsFoundByInnerCode() {
		// Enterprise listings are keyed by inner code QY-1, and sysDBkey ties them to LISTING13.
		EnterpriseListingDataModel listing = new EnterpriseListingDataModel();
		listing.setNumber("010101001");
		listing.setInerCode("QY-1");
		listing.setWorkcontent("挖土。运土");
		listing.setSysDBkey("LISTING13");
		LocalLibraryStore.save("enterprise-listing", "企业清单库", Arrays.asList(listing));
		LocalLibraryStore.save("enterprise-listing-chapter", "企业清单库", Arrays.asList(chapter("01", "土石方")));

		EnterpriseListingServiceImpl enterprise = new EnterpriseListingServiceImpl();
		assertEquals("挖土。运土", enterprise.queryListingDetail("企业清单库", "QY-1").getWorkcontent());
		// Unlike ListingServiceImpl, a missing enterprise listing comes back as null.
		assertNull(enterprise.queryListingDetail("企业清单库", "QY-2"));
		assertEquals("土石方", enterprise.getChapterByCode("企业清单库", "01").getChapterName());
		// getListingDBAccessID returns the sysDBkey of the stored enterprise listing.
		assertEquals("LISTING13", enterprise.getListingDBAccessID("企业清单库"));
	}

	/**
	 * Only IllegalArgumentException counts as rejection; any other exception propagates and fails
	 * the test, and a normal return fails it too.
	 */
	private static void expectRejected(Runnable save) {
		try {
			save.run();
			fail("应拒绝保存");
		} catch (IllegalArgumentException e) {
			// 预期
		}
	}

	private static ListingDataModel listing(String number, String name, String section) {
		ListingDataModel model = new ListingDataModel();
		model.setNumber(number);
		model.setName(name);
		model.setSectionCode(section);
		return model;
	}

	private static Chapter chapter(String code, String name) {
		Chapter chapter = new Chapter();
		chapter.setChapterCode(code);
		chapter.setChapterName(name);
		return chapter;
	}

	/** 特征数据只来自库文件，模型没有写入方法，这里按字段写入 */
	private static ListingServiceImpl.ListingCharacter character(String listingCode, int code, String name,
			String... options) throws Exception {
		CharacterDataModel model = new CharacterDataModel();
		// Reflection writes the private code and name fields directly, because the model has no
		// setters for them.
		Field codeField = CharacterDataModel.class.getDeclaredField("code");
		codeField.setAccessible(true);
		codeField.setInt(model, code);
		Field nameField = CharacterDataModel.class.getDeclaredField("name");
		nameField.setAccessible(true);
		nameField.set(model, name);
		ListingServiceImpl.ListingCharacter character = new ListingServiceImpl.ListingCharacter();
		character.listingCode = listingCode;
		character.character = model;
		// Arrays.asList is fixed-size, so the options are wrapped in an ArrayList to give a
		// resizable list.
		character.options = new ArrayList<String>(Arrays.asList(options));
		return character;
	}

	private static ListingQuotaServiceImpl.ListingQuota guide(String listingCode, int workContentNo, String quotaNumber) {
		QuotaDataModel quota = new QuotaDataModel();
		quota.setNumber(quotaNumber);
		ListingQuotaServiceImpl.ListingQuota guide = new ListingQuotaServiceImpl.ListingQuota();
		// listingDef is fixed at LISTING13 to match the library bound to PRJ.
		guide.listingDef = "LISTING13";
		guide.listingCode = listingCode;
		guide.workContentNo = workContentNo;
		guide.quota = quota;
		return guide;
	}
}
