/*
 * Tests listing pricing on a project with one listing of quantity 10 and one quota of quantity 2.
 * project.calc is rerun after each change of calculation type or price. A second test stores a
 * contract price on the listing through PSConstantUtil. The settlement service from
 * CalcTestEnv.init reports it, so the listing takes that price while locked.
 */
package com.drametia.atom.cost.business.listing;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 清单计价：定额单价 = Σ 含量 × 市场价，定额合价 = 单价 × 定额工程量，清单按定价方式由定额汇总。
 */
public class ListingPriceTest {

	@BeforeClass
	public static void env() {
		CalcTestEnv.init();
	}

	@Test
	public void listingPricedFromQuotasAndMaterials() {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "10", "2");
		CalcTestEnv.content(quota, "R1", "R", 100, "0.5");
		CalcTestEnv.content(quota, "C1", "C", 30, "2");
		Listing listing = (Listing) quota.getOwner();
		project.calc();
		// 定额：人工 0.5 × 100 + 材料 2 × 30 = 110，× 2 = 220
		assertEquals(110, quota.getPrice(), 1e-9);
		assertEquals(220, quota.getTotal(), 1e-9);
		// RGF and CLF hold the quota's totals by type, not unit values: 0.5 × 100 × 2 = 100 and 2
		// × 30 × 2 = 120.
		assertEquals(100, quota.getResultValueSet().getValue("RGF"), 1e-9);
		assertEquals(120, quota.getResultValueSet().getValue("CLF"), 1e-9);
		// 合价清单：合价 = 定额合计 220，单价 = 220 ÷ 10
		assertEquals(22, listing.getPrice(), 1e-9);
		assertEquals(220, listing.getTotal(), 1e-9);
		assertEquals(220, project.getTotal(), 1e-9);

		// 单价清单：定额为一个单位清单的组价，合价 = 220 × 10
		listing.setCalcType(CalcType.UNIT_PRICE);
		project.calc();
		// The listing price is the quota total 220 and the listing total is 220 × 10 = 2200.
		assertEquals(220, listing.getPrice(), 1e-9);
		assertEquals(2200, listing.getTotal(), 1e-9);

		// 议价清单：输入的单价 × 工程量
		listing.setCalcType(CalcType.CONSULTED_PRICE);
		listing.setPrice(15);
		project.calc();
		// 15 × 10 = 150; the quota total no longer affects the listing.
		assertEquals(150, listing.getTotal(), 1e-9);
	}

	@Test
	public void contractLockedListingTakesContractPrice() {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "10", "2");
		CalcTestEnv.content(quota, "R1", "R", 100, "0.5");
		Listing listing = (Listing) quota.getOwner();
		// No lock is set explicitly; the assertions expect 18.5 and 18.5 × 10 = 185 from this
		// stored value alone.
		PSConstantUtil.setValue(listing, PSConstantUtil.CONTRACT_PREFIX, PSConstantUtil.PROP_PRICE, 18.5);
		project.calc();
		assertEquals(18.5, listing.getPrice(), 1e-9);
		assertEquals(185, listing.getTotal(), 1e-9);

		// 解除锁定后按定额重新计价
		PSConstantUtil.setListingLockConstract(listing, false);
		// Notifies the listing of its change before recalculating; the quota then gives 50 × 2 =
		// 100, so the price is 100 ÷ 10 = 10.
		listing.calcNotify(listing, com.drametia.atom.core.costintf.IMessage.MsgType.UPMSG_TYPE);
		project.calc();
		assertEquals(10, listing.getPrice(), 1e-9);
		assertEquals(100, listing.getTotal(), 1e-9);
	}
}
