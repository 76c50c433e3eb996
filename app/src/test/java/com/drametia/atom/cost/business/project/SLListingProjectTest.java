/*
 * Tests projects whose calc type is 模拟清单计价. A competitive listing added to the project's SLKC
 * models is priced as price × quantity and summed into the project's KCQD result, and its audit
 * follows the same flow as listing audit. A second test checks which new child nodes inherit the
 * ZD mark.
 */
package com.drametia.atom.cost.business.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.SLKCListingAudit;
import com.drametia.atom.cost.business.listing.Listing;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 模拟清单计价：可竞争措施清单(KCQD)单价 × 数量汇总到工程；单位工程下新加的节点继承暂定(ZD)标记。
 */
public class SLListingProjectTest {

	@BeforeClass
	public static void env() {
		CalcTestEnv.init();
	}

	@Test
	public void competitiveListingsSumIntoTheProject() {
		Project project = new Project();
		project.setCalcType("模拟清单计价");
		SLKCListing kc = new SLKCListing();
		kc.setName("夜间施工");
		kc.setOwner(project);
		project.getSlkcListingModels().add(kc);
		kc.setPrice(1200);
		kc.setQty(2.5);
		kc.calcNotify(kc, IMessage.MsgType.UPMSG_TYPE);
		project.calc();
		// 1200 × 2.5 = 3000, which also appears as the project's KCQD value.
		assertEquals(3000, kc.getTotal(), 1e-9);
		assertEquals(3000, project.getResultValueSet().getValue("KCQD"), 1e-9);

		project.getProjectParam().setBoolParam("AUTO_RECALC_AUDIT", true);
		CostAuditManager.getInstance().buildAuditItem(project, true);
		// The competitive listing's audit is built by its own call, after the project's audit
		// items.
		CostAuditManager.getInstance().buildSLKCListingModelAudit(kc, true);
		SLKCListingAudit audit = (SLKCListingAudit) kc.getAudit();
		audit.setAuditQty(2);
		kc.calcAuditNotify(kc, IMessage.MsgType.UPMSG_TYPE);
		project.calcAudit();
		// Audit total 1200 × 2 = 2400, so the difference is 3000 − 2400 = 600.
		assertEquals(2400, audit.getAuditTotal(), 1e-9);
		assertEquals(600, audit.getTotalDiff(kc), 1e-9);
	}

	@Test
	public void addedNodesInheritTheZDMark() {
		Project project = new Project();
		project.setCalcType("模拟清单计价");
		UnitProject unit = new UnitProject();
		project.add(unit);
		unit.setZD(true);
		SpecListing spec = new SpecListing();
		unit.add(spec);
		// The spec listing takes the unit's ZD mark when added.
		assertTrue(spec.isZDItem());
		// 清单不在继承之列
		Listing listing = new Listing();
		spec.add(listing);
		assertFalse(listing.isZDItem());

		// The same tree in a project without that calc type: the spec listing does not inherit ZD,
		// so inheritance depends on the calc type.
		Project plain = new Project();
		UnitProject plainUnit = new UnitProject();
		plain.add(plainUnit);
		plainUnit.setZD(true);
		SpecListing plainSpec = new SpecListing();
		plainUnit.add(plainSpec);
		assertFalse(plainSpec.isZDItem());
	}
}
