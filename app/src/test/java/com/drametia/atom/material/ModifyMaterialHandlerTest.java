/*
 * Tests material edits made from the material table and from quota detail:
 * ModifyMaterialHandler.modifyRangeMateProp driven by a MaterialConfig,
 * ModifyContentHandler.modifyMateProp, and MateCodeUtil's recoding of supplementary materials.
 * Before each test, build makes a project with two quotas that share one cement material. The
 * first quota uses it through CalcTestEnv.content with a content quantity of 2. The second uses it
 * through a Content added by hand with a quantity of 1.
 */
package com.drametia.atom.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * 人材机表修改材料市场价（ModifyMaterialHandler.modifyRangeMateProp）：应用到整个工程、或材料尚无适用范围时改材料本身，引用它的各定额仍用同一材料。
 */
public class ModifyMaterialHandlerTest {

	private Project project;
	private Quota first;
	private Quota second;
	private Material cement;

	@Before
	public void build() {
		CalcTestEnv.init();
		project = new Project();
		first = CalcTestEnv.listingWithQuota(project, "1", "10");
		cement = CalcTestEnv.content(first, "C001", "C", 100, "2");
		cement.setMateSrc(MateSource.SYSMate);
		second = CalcTestEnv.listingWithQuota(project, "1", "5");
		Content content = new Content();
		second.add(content);
		// The second quota's content is given the same Material object, not a copy, so one change
		// to cement is visible from both quotas.
		content.setMaterial(cement);
		content.setQtyExpr("1");
	}

	/**
	 * Builds a MaterialConfig for cement on the given quota and range, with the marketPrice
	 * property set to price, and returns the material the handler changed.
	 */
	private Material modify(ApplyRange range, Quota item, String price) {
		ModifyMaterialHandler handler = new ModifyMaterialHandler();
		MaterialConfig config = new MaterialConfig();
		config.setMate(cement);
		config.setCostItem(item);
		config.setRange(range);
		config.setProp(handler.getProp("marketPrice"));
		config.setValue(price);
		return handler.modifyRangeMateProp(config);
	}

	/**
	 * Reads the material of the quota's first content, which is how the test sees whether a quota
	 * still points at cement.
	 */
	private static Material materialOf(Quota quota) {
		return quota.getChildrenByClassNCast(Content.class).get(0).getMaterial();
	}

	@Test
	public void materialWithoutRangeIsChangedInPlace() {
		// The quota range still returns cement itself, with the new price of 110 written onto it.
		assertSame(cement, modify(ApplyRange.QUOTA, first, "110"));
		assertEquals(110, cement.getMarketPrice(), 1e-9);
	}

	@Test
	public void projectRangeChangesTheMaterialItself() {
		Material result = modify(ApplyRange.PROJECT, first, "120");
		assertSame(cement, result);
		assertEquals(120, cement.getMarketPrice(), 1e-9);
		// After a project-wide change, the second quota still references the same object.
		assertSame(cement, materialOf(second));
	}

	/** 子目明细改定额内材料的市场价（ModifyMatePropCommand，经命令历史）：定额单价与工程合计随即按新价算出 */
	@Test
	public void priceChangedThroughTheCommandReachesTheQuotaPrice() {
		// The material and the first quota's content are given the matching sub code 000 before
		// pricing.
		cement.setSubCode("000");
		first.getChildrenByClassNCast(Content.class).get(0).setSubCode("000");
		project.calc();
		// The first quota gives 2000 (200 per unit over 10) and the second gives 500 (100 per unit
		// over 5), for a total of 2500.
		assertEquals(2500, project.getTotal(), 1e-9);
		// Setting jg to 0 on the QUOTA range drops only the first quota to 0, while the second
		// stays at 100, leaving a total of 500.
		assertTrue(new ModifyContentHandler().modifyMateProp(first, cement, "jg", ApplyRange.QUOTA, "0", false).success());
		assertEquals(0, first.getPrice(), 1e-9);
		assertEquals(100, second.getPrice(), 1e-9);
		assertEquals(500, project.getTotal(), 1e-9);
	}

	/** 人材机表补充材料重新编码：补充材料号已用到 B999 时，接着编码的两条材料各得其号（B1000、B1001） */
	@Test
	public void recodingPastB999GivesEachMaterialItsOwnCode() {
		((ProjectParam) project.getProjectParam()).setIntParam("extraMaterialCount", 999);
		Material sand = CalcTestEnv.content(first, "C002", "C", 50, "1");
		// recodeMaterial takes the project's material list and the materials to code, and the
		// expected codes follow the order in which they are given.
		MateCodeUtil.recodeMaterial(project.getMaterialList(), Arrays.asList(cement, sand));
		assertEquals("B1000", cement.getMateCode());
		assertEquals("B1001", sand.getMateCode());
	}
}
