/*
 * Tests audit figures on a listing of quantity 10 holding one quota of quantity 2. The quota's
 * only content is labour 0.5 at 100, so its price is 50 and the submitted total is 100. After
 * calc, building the audit items copies the submitted quantities. Each change of an audit quantity
 * is followed by calcAuditNotify and calcAudit before values are read.
 */
package com.drametia.atom.cost.business.audit;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 审计：审计数据取自送审数据，改审计工程量后重算，核减额 = 送审合价 - 审定合价。
 */
public class ListingAuditTest {

	@BeforeClass
	public static void env() {
		CalcTestEnv.init();
	}

	@Test
	public void auditDifferenceOfQuotaListingAndProject() {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "10", "2");
		CalcTestEnv.content(quota, "R1", "R", 100, "0.5");
		Listing listing = (Listing) quota.getOwner();
		project.calc();
		project.getProjectParam().setBoolParam("AUTO_RECALC_AUDIT", true);
		CostAuditManager.getInstance().buildAuditItem(project, true);
		QuotaAudit quotaAudit = (QuotaAudit) quota.getAudit();
		ListingAudit listingAudit = (ListingAudit) listing.getAudit();
		BaseAudit projectAudit = (BaseAudit) project.getAudit();
		// Audit quantities start equal to the submitted ones: 2 for the quota, 10 for the listing.
		assertEquals(2, quotaAudit.getAuditQty(), 1e-9);
		assertEquals(10, listingAudit.getAuditQty(), 1e-9);

		// 审定定额工程量 1.5：定额 50 × 1.5 = 75，核减 25
		quotaAudit.setAuditQty(1.5);
		quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		project.calcAudit();
		assertEquals(75, quotaAudit.getAuditTotal(), 1e-9);
		assertEquals(75, listingAudit.getAuditTotal(), 1e-9);
		// Listing audit price = 75 ÷ 10 = 7.5. The difference 100 − 75 = 25 is all reduction (HZ)
		// with no increase (HJ), and the project shows the same 25.
		assertEquals(7.5, listingAudit.getAuditPrice(), 1e-9);
		assertEquals(25, listingAudit.getTotalDiff(listing), 1e-9);
		assertEquals(25, listingAudit.getTotalHZ(listing), 1e-9);
		assertEquals(0, listingAudit.getTotalHJ(listing), 1e-9);
		assertEquals(25, projectAudit.getTotalDiff(project), 1e-9);

		// 合价清单改审定工程量 12：审定合价仍为定额合计 75，审定单价 = 75 ÷ 12
		listingAudit.setAuditQty(12);
		listing.calcAuditNotify(listing, IMessage.MsgType.UPMSG_TYPE);
		project.calcAudit();
		assertEquals(6.25, listingAudit.getAuditPrice(), 1e-9);
		assertEquals(75, listingAudit.getAuditTotal(), 1e-9);

		// 审增：审定定额工程量 2.4 → 120，核增为负
		quotaAudit.setAuditQty(2.4);
		quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		project.calcAudit();
		// 2.4 × 50 = 120, so 100 − 120 = −20; an increase lands in HJ as −20 while HZ stays 0.
		assertEquals(-20, listingAudit.getTotalDiff(listing), 1e-9);
		assertEquals(-20, listingAudit.getTotalHJ(listing), 1e-9);
		assertEquals(0, listingAudit.getTotalHZ(listing), 1e-9);
	}
}
