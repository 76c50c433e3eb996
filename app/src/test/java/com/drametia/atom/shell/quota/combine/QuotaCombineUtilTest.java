/*
 * Builds a project tree through DocumentDirector with one listing, then adds look-alike quotas to
 * test grouping and merging. QuotaCombineUtil first collects groups with buildCombineItem and
 * changes nothing until doCombine. QuotaCombineValidate is checked in two stages, common fields
 * first and then the owning listing.
 */
package com.drametia.atom.shell.quota.combine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;

/**
 * 合并定额：同一清单下编号、名称、单位、单价、含量都相同的定额归为一组，合并后工程量相加、其余定额删除；
 * 含量不同或不在同一清单的不合并。
 */
public class QuotaCombineUtilTest {

	private Project project;

	private Listing listing;

	/**
	 * Material shared by every quota's content row; it stays null until setup has created the
	 * first quota, so that quota gets its content from CalcTestEnv.content rather than from the
	 * helper.
	 */
	private Material mate;

	@Before
	public void buildProject() throws Exception {
		CalcTestEnv.init();
		project = new Project();
		project.setCostQuota(new CostQuota());
		DocumentDirector director = new DocumentDirector();
		SubProject sub = director.addSubProject(project, "综合楼", -1);
		UnitProject unit = director.addUnitProject(sub, "土建", "建筑", null, null, -1, Arrays.asList("土石方工程"), null);
		// The listing goes into the first group listing of the first specialty listing the
		// director created for the unit project.
		GrpListing grp = unit.getChildrenByClass(SpecListing.class).get(0).getChildrenByClass(GrpListing.class).get(0);
		listing = new Listing();
		grp.add(listing);
		Quota first = quota(listing, "10", "2");
		mate = CalcTestEnv.content(first, "R001", "R", 100, "2");
	}

	/** 清单下一条定额：编号 10101001 人工挖土方 m3，工程量 qty，含量为材料 mate（已有时）contQty */
	private Quota quota(Listing owner, String qty, String contQty) {
		Quota quota = new Quota();
		owner.add(quota);
		quota.setCode("10101001");
		quota.setName("人工挖土方");
		quota.setCalcUnit("m3");
		quota.setQtyExpr(qty);
		if (mate != null) {
			Content c = new Content();
			quota.add(c);
			c.setMaterial(mate);
			c.setQtyExpr(contQty);
		}
		return quota;
	}

	@Test
	public void sameQuotasOfOneListingAreCombined() {
		quota(listing, "5", "2");
		quota(listing, "3", "4");
		// calc evaluates the quantity expressions before grouping. With contents 2, 2 and 4, only
		// the quota of 5 matches the first, so there is one group holding one extra member.
		project.calc();
		QuotaCombineUtil util = new QuotaCombineUtil(project);
		util.buildCombineItem();
		assertEquals(1, util.getCombineList().size());
		assertEquals(1, util.getCombineList().get(0).subSize());

		util.doCombine();
		// The first quota keeps its place with 10 + 5 = 15, and the quota with content 4 stays,
		// leaving two.
		assertEquals(2, listing.getChildrenByClass(Quota.class).size());
		assertEquals(15, listing.getChildrenByClass(Quota.class).get(0).getQty(), 1e-9);
	}

	@Test
	public void sameQuotaUnderAnotherListingIsNotCombinable() {
		Quota first = listing.getChildrenByClass(Quota.class).get(0);
		Listing other = new Listing();
		((GrpListing) listing.getOwner()).add(other);
		Quota second = quota(other, "10", "2");
		project.calc();
		// Same code, name, unit and content pass the common check; only the listing check keeps
		// quotas of different listings apart.
		assertTrue(QuotaCombineValidate.commonCanCombineValidate(first, second));
		assertFalse(QuotaCombineValidate.canCombineByListingCalc(first, second));
	}
}
