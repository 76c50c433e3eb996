/*
 * Tests the material service through ServiceFactory and its helper utilities. It covers
 * user-material saving, existence and duplicate checks, overwrite and copy counting, removal
 * scope, content materials, chapters and default type, concrete ctype lookup, paged chapter search
 * and price paging. Setup resets the current material destination and registers a
 * MaterialServiceImpl. It then fetches the service back from the factory, so the tests call the
 * registered instance. MateDestUtil.current picks a library by character: 'C' is the user library
 * and 'S' the system library, while 'A' queries also reach system records.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.query.service.ServerQuery;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.service.inf.IMatePriceService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.custquota.MaterialToSave;
import com.drametia.atom.shell.listingconv.query.MaterialSearchHandler;
import com.drametia.atom.shell.project.material.SaveUserMaterialUtil;
import com.drametia.atom.shell.speclisting.gridcomposite.CRUDForListingGrid;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MatePriceDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.query.SearchType;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 材料库服务：补充材料的保存、查重与查找，按库删除，章节，混凝土 ctype，组成材料，分页定位，材料报价。
 */
public class MaterialServiceImplTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	private IMaterialService service;

	@Before
	public void registerLocalService() {
		// Resetting to the default destination first gives every test the same starting library
		// unit.
		MateDestUtil.setCurrentMateDest(MateDest.defaultDest());
		ServiceFactory.registerService(IMaterialService.class, new MaterialServiceImpl());
		service = ServiceFactory.createService(IMaterialService.class);
	}

	@After
	public void restore() {
		ServiceFactory.unRegisterService(IMaterialService.class);
	}

	/**
	 * Number and mate number are both set to the same code, so lookups by either field find the
	 * material.
	 */
	private static MaterialDataModel material(String code, String name, String unit, String type) {
		MaterialDataModel mdm = new MaterialDataModel();
		mdm.setNumber(code);
		mdm.setMateNumber(code);
		mdm.setName(name);
		mdm.setUnit(unit);
		mdm.setType(type);
		return mdm;
	}

	@SuppressWarnings("unchecked")
	private static List<MaterialDataModel> rows(IResponseDataNPage page) {
		return (List<MaterialDataModel>) page.getData();
	}

	@Test
	public void savedUserMaterialIsFoundByCodeAndSearch() {
		// Before saving, the mate-code check returns null; after saving it returns "C", the user
		// library.
		assertNull(SaveUserMaterialUtil.checkMaterialExistByMateCode("M01"));
		MaterialDataModel sand = material("M01", "中砂", "m3", "BC");
		sand.setSpell("ZS");
		assertTrue(SaveUserMaterialUtil.saveUserMaterial(sand, false));

		assertEquals("C", SaveUserMaterialUtil.checkMaterialExistByMateCode("M01"));
		// The code check is case-insensitive: "m01" finds M01.
		assertEquals("C", SaveUserMaterialUtil.checkMaterialExistByCode("m01"));
		// The description has an empty spec section because the helper sets no specification.
		assertEquals("编码：M01，名称：中砂，规格：，单位：m3",
				SaveUserMaterialUtil.judegeMaterialSameByMateCode("M01", MateDestUtil.current('C')));
		MaterialDataModel found = new ServerQuery().getMaterial("M01").get(0);
		assertEquals("中砂", found.getName());
		assertEquals('C', found.getMateSrc());

		// Lower-case key "zs" matches spell "ZS" on the initials field.
		MaterialSearchHandler handler = new MaterialSearchHandler(MateDestUtil.current('C'));
		handler.setKey("zs");
		handler.setType(SearchType.FIELD);
		handler.setFieldName("首字母");
		handler.setMatchType(1);
		assertEquals("M01", rows(handler.search(new RequestPage(20, 1))).get(0).getNumber());
		// 系统库中没有
		handler.setDest(MateDestUtil.current('S'));
		assertTrue(rows(handler.search(new RequestPage(20, 1))).isEmpty());
	}

	@Test
	public void overwritingReplacesTheRecordAndCountCoversNumberedCopies() {
		SaveUserMaterialUtil.saveUserMaterial(material("M01", "中砂", "m3", "BC"), false);
		MaterialDataModel edited = material("M01", "中砂", "m3", "BC");
		edited.setPrice(120);
		// Saving with true overwrites, so the count stays 1 and the stored price becomes 120.
		SaveUserMaterialUtil.saveUserMaterial(edited, true);
		assertEquals(1, SaveUserMaterialUtil.queryCountByCode("M01", MateDestUtil.current('C')));
		assertEquals(120, service.queryMaterialsByCode("M01", MateDestUtil.current('C')).get(0).getPrice(), 0);

		// M01_1 is counted under M01, so queryCountByCode covers suffixed copies: 2.
		SaveUserMaterialUtil.saveUserMaterial(material("M01_1", "中砂", "m3", "BC"), false);
		assertEquals(2, SaveUserMaterialUtil.queryCountByCode("M01", MateDestUtil.current('C')));
	}

	@Test
	public void overwritingAConflictingMaterialKeepsItsName() {
		SaveUserMaterialUtil.saveUserMaterial(material("M01", "中砂", "m3", "BC"), false);
		Material sand = new Material();
		sand.setMateCode("M01");
		sand.setName("中砂");
		sand.setCalcUnit("m3");
		sand.setMarketPriceInfo("信息价");
		MaterialToSave toSave = new MaterialToSave();
		toSave.setMaterial(sand);
		// After the conflicting save through the grid, the stored record keeps the name 中砂.
		toSave.setOperate(MaterialTypeUtil.OPERATE[1]);
		CRUDForListingGrid.getInstance().trySaveUserMaterial(Arrays.asList(toSave), null);
		assertEquals("中砂", service.queryMaterialsByCode("M01", MateDestUtil.current('C')).get(0).getName());
	}

	@Test
	public void removalTouchesOnlyTheChosenLibrary() {
		// The same code exists as 中砂 in the system library and 细砂 in the user library. An 'A'
		// query returns the system record first.
		service.saveMaterial(material("M01", "中砂", "m3", "01"), false, MateDestUtil.current('S'));
		SaveUserMaterialUtil.saveUserMaterial(material("M01", "细砂", "m3", "BC"), false);
		assertEquals("中砂", service.queryMaterialsByCode("M01", MateDestUtil.current('A')).get(0).getName());

		// Removing from 'C' leaves the system copy, so the existence check now reports "S".
		service.removeMaterial("M01", MateDestUtil.current('C'));
		assertEquals("S", SaveUserMaterialUtil.checkMaterialExistByCode("M01"));
		assertFalse(service.checkCode("M01", MateDestUtil.current('C')));
		// 另一个材料库单位的同名库不受影响
		assertFalse(service.checkCode("M01", new MateDest(MateDest.MateDB.FJMATERIAL.getKey(), 'S')));
	}

	@Test
	public void materialComesWithItsContentMaterials() {
		// CB01 holds one content row pointing at M01 with quantity 1.2, and hasContent is set.
		MaterialDataModel mortar = material("CB01", "砂浆", "m3", "02");
		ContentDataModel content = new ContentDataModel();
		content.setMaterialCode("M01");
		content.setQty(1.2);
		mortar.addContent(content);
		mortar.setHasContent(true);
		service.saveMaterial(material("M01", "中砂", "m3", "01"), false, MateDestUtil.current('S'));
		SaveUserMaterialUtil.saveUserMaterial(mortar, false);

		// getMaterial returns the material followed by its content material: CB01 then M01.
		List<MaterialDataModel> models = new ServerQuery().getMaterial("CB01");
		assertEquals(2, models.size());
		assertEquals("CB01", models.get(0).getNumber());
		assertEquals("M01", models.get(1).getNumber());
		assertTrue(service.queryMaterialsByCode("X99", MateDestUtil.current('A')).isEmpty());
	}

	@Test
	public void chaptersNestByCodeAndDefaultTypeFollowsThem() {
		// With no user chapters the default type is "BC"; once chapters exist it becomes the first
		// top-level code, 01.
		assertEquals("BC", SaveUserMaterialUtil.getDefaultBCMateType());
		MateDest user = MateDestUtil.current('C');
		service.createChapter("01", "砂石", user);
		service.createChapter("0101", "砂", user);
		assertEquals("01", SaveUserMaterialUtil.getDefaultBCMateType());
		assertEquals("砂", SaveUserMaterialUtil.queryMaterialType("0101"));
		// An unknown chapter code yields an empty string, not null.
		assertEquals("", SaveUserMaterialUtil.queryMaterialType("09"));

		// An empty parent lists the top level only, a single entry; parent 01 lists 0101.
		assertEquals("01", service.queryChapters("", user).get(0).getChapterCode());
		assertEquals(1, service.queryChapters("", user).size());
		assertEquals("0101", service.queryChapters("01", user).get(0).getChapterCode());
		assertTrue(service.queryChapters("", MateDestUtil.current('S')).isEmpty());
	}

	@Test
	public void concreteIsFoundByCTypeOfTheSystemLibrary() {
		// Both concretes go into the system library under type 8001, with different ctype strings.
		MaterialDataModel c25 = material("8021", "商品砼 C25", "m3", "8001");
		c25.setCtype("17:C25,S40");
		MaterialDataModel c30 = material("8022", "商品砼 C30", "m3", "8001");
		c30.setCtype("17:C30,S40");
		service.batchSaveMaterial(Arrays.asList(c25, c30), MateDestUtil.current('S'));

		// ctype lookup is exact: only the string equal to 8022's ctype returns it, and an
		// unmatched string gives an empty list.
		assertEquals("8022", ConcreteAdjustUtil.queryMaterial("17:C30,S40").get(0).getNumber());
		assertTrue(ConcreteAdjustUtil.queryMaterial("17:C35,S40").isEmpty());
		assertEquals(Arrays.asList("17:C25,S40", "17:C30,S40"), service.getAllMaterialCTypes(MateDestUtil.current('S')));
		assertEquals("17:C25,S40", service.queryCType("8021", MateDestUtil.current('A')));
		// An unknown material code gives a null ctype.
		assertNull(service.queryCType("8023", MateDestUtil.current('A')));
	}

	@Test
	public void chapterListIsPagedAndLocatesTheCode() {
		// Types 0101, 0101 and 0102 fall under chapter 01, and 02 does not. The chapter therefore
		// holds three rows, and page 2 of size 2 holds only M03.
		service.batchSaveMaterial(Arrays.asList(material("M01", "中砂", "m3", "0101"), material("M02", "粗砂", "m3", "0101"),
				material("M03", "碎石", "m3", "0102"), material("G01", "钢筋", "t", "02")), MateDestUtil.current('S'));
		MaterialSearchHandler handler = new MaterialSearchHandler(MateDestUtil.current('S'));
		handler.setChapterCode("01");
		IResponseDataNPage page = handler.search(new RequestPage(2, 2));
		assertEquals(3, page.getResponsePage().getTotalCount());
		assertEquals("M03", rows(page).get(0).getNumber());
		// M03 sits at zero-based index 2 in chapter 01; G01 is outside it, so -1.
		assertEquals(2, handler.searchLocation("01", "M03"));
		assertEquals(-1, handler.searchLocation("01", "G01"));
	}

	@Test
	public void materialWithoutNumberIsNotSavedAndDuplicateIsNotCreated() {
		// A blank number is refused, and nothing reaches any library.
		assertFalse(SaveUserMaterialUtil.saveUserMaterial(material(" ", "中砂", "m3", "BC"), false));
		assertTrue(service.queryAllMaterialOfMateDest(MateDestUtil.current('A')).isEmpty());

		service.createMaterial(material("M01", "中砂", "m3", "BC"), MateDestUtil.current('C'));
		try {
			// "m01" counts as a duplicate of M01 regardless of case; createMaterial throws
			// IllegalStateException and the original stays.
			service.createMaterial(material("m01", "细砂", "m3", "BC"), MateDestUtil.current('C'));
			fail("编号重复的材料不能新建");
		} catch (IllegalStateException e) {
			assertEquals("中砂", service.queryMaterialsByCode("M01", MateDestUtil.current('C')).get(0).getName());
		}
	}

	@Test
	public void pricesOfAMaterialArePaged() {
		IMatePriceService prices = new MatePriceServiceImpl();
		// A null material code yields an empty page rather than an exception.
		assertEquals(0, prices.queryMatePrices(null, new RequestPage(10, 1)).getResponsePage().getTotalCount());
		LocalLibraryStore.save("material-price", "M01", Arrays.asList(new MatePriceDataModel(), new MatePriceDataModel()));
		// Two prices at one per page give two pages, with one row on page 1.
		IResponseDataNPage page = prices.queryMatePrices("M01", new RequestPage(1, 1));
		assertEquals(2, page.getResponsePage().getTotalPage());
		assertEquals(1, ((List<?>) page.getData()).size());
	}
}
