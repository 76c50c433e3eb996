package com.drametia.atom.shell.quota.combine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

/**
 * 合并定额的校验：同一清单下编号、名称、单位、单价、含量都相同的定额才可合并。
 */
public class QuotaCombineValidateTest {

	private Project project;

	private Quota first;

	private Quota second;

	@Before
	public void buildProject() {
		CalcTestEnv.init();
		project = new Project();
		first = CalcTestEnv.listingWithQuota(project, "10", "10");
		Material mate = CalcTestEnv.content(first, "R001", "R", 100, "2");
		describe(first);
		second = sameQuota((Listing) first.getOwner(), mate);
		project.calc();
	}

	/** 清单下一条定额：编号 10101001 人工挖土方 m3，含量为材料 mate 2 */
	private static Quota sameQuota(Listing owner, Material mate) {
		Quota quota = new Quota();
		owner.add(quota);
		quota.setQtyExpr("10");
		Content c = new Content();
		quota.add(c);
		c.setMaterial(mate);
		c.setQtyExpr("2");
		describe(quota);
		return quota;
	}

	private static void describe(Quota quota) {
		quota.setCode("10101001");
		quota.setName("人工挖土方");
		quota.setCalcUnit("m3");
	}

	@Test
	public void sameQuotasUnderOneListingCombine() {
		assertTrue(QuotaCombineValidate.canCombineByListingCalc(first, second));
	}

	@Test
	public void differentContentQtyOrListingDoNotCombine() {
		((Content) second.getItem(0)).setQtyExpr("3");
		project.calc();
		assertFalse(QuotaCombineValidate.canCombineByListingCalc(first, second));

		((Content) second.getItem(0)).setQtyExpr("2");
		Listing otherListing = (Listing) CalcTestEnv.listingWithQuota(project, "10", "10").getOwner();
		Quota other = sameQuota(otherListing, ((Content) first.getItem(0)).getMaterial());
		project.calc();
		assertTrue(QuotaCombineValidate.commonCanCombineValidate(first, other));
		assertFalse(QuotaCombineValidate.canCombineByListingCalc(first, other));
	}
}
