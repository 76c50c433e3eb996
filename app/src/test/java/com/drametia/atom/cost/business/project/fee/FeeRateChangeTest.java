/*
 * Exercises the fee-rate flow for a unit project's cost template. A quota switched to the template
 * is priced from the template's rates. The template is then replaced by an edited copy through
 * FeeRateService, and the recalculation carries the new rate to the quota and to the project
 * total. A second test restores a quota's own tab to an empty template when its items carry audit
 * data. CalcTestEnv is set up once per class, and each test builds its own Project.
 */
package com.drametia.atom.cost.business.project.fee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 费率页签：单位工程的子目模板费率改动后应用(FeeRateCompositeCtrl.applyUnitProject 的步骤)，用模板的定额及工程造价随之重算。
 */
public class FeeRateChangeTest {

	@BeforeClass
	public static void env() {
		CalcTestEnv.init();
	}

	@Test
	public void changedTemplateRateReachesQuotaTotals() {
		Project project = new Project();
		CostQuota costQuota = new CostQuota();
		costQuota.setName("计价规则");
		project.setCostQuota(costQuota);
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		CalcTestEnv.content(quota, "R1", "R", 200, "1");
		// The quota sits three owners below its unit project, so the unit is reached by walking
		// getOwner up three times.
		UnitProject unit = (UnitProject) quota.getOwner().getOwner().getOwner();
		// The unit is given a LevelRateTable before its template is installed and rates are
		// applied to it.
		unit.setRateTable(new LevelRateTable());
		FlatCostTab template = new FlatCostTab();
		template.setName("建筑工程");
		template.setCode("DEFY");
		CalcCostItem glf = template.createCalcCostItem();
		glf.setCode("GLF");
		glf.setBaseExpression("RGF");
		glf.setRate(20);
		template.add(glf);
		unit.setCostTemplate(template);
		// The quota now takes GLF, with base RGF and rate 20, from the unit's template rather than
		// from a tab of its own.
		quota.useTemplateCostTab();
		project.calc();
		// 人工 200 + 管理费 200 × 20% = 240
		assertEquals(240, quota.getPrice(), 1e-9);

		// 页签编辑的是模板的副本(FeeRateComposite.assignFeeObjects)，应用时换上并重算
		CostTab edited = new FlatCostTab();
		// The edit copies whatever template the unit currently holds, so the rate change below is
		// the only difference from it.
		edited.assign(unit.getCostTabTemplate());
		((CalcCostItem) edited.getItem(0)).setRate(25);
		// The unit's own condition set and scheme name are passed back unchanged, so only the cost
		// tab is replaced.
		FeeRateService.changeFeeSetting(unit, unit.getCondSet(), null, edited, true, unit.getCostTabSchemeName());
		FeeRateService.applyRates(unit, true);
		// Both notifications are sent, down first and then up, before project.calc recomputes.
		unit.calcNotify(unit, IMessage.MsgType.DOWNMSG_TYPE);
		unit.calcNotify(unit, IMessage.MsgType.UPMSG_TYPE);
		project.calc();
		// The unit's template now reports the edited rate, which shows that the copy was swapped
		// in.
		assertEquals(25, ((CalcCostItem) unit.getCostTabTemplate().getItem(0)).getRate(), 1e-9);
		// Labour 200 plus a management fee of 200 × 25% gives 250, and as the only quota this is
		// also the project total.
		assertEquals(250, quota.getPrice(), 1e-9);
		assertEquals(250, project.getTotal(), 1e-9);
	}

	@Test
	public void restoringEmptyTemplateKeepsAuditedItems() {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		UnitProject unit = (UnitProject) quota.getOwner().getOwner().getOwner();
		// The installed template has the same code, DEFY, but no items, so restoring the quota to
		// it would leave GLF with nothing to come from.
		FlatCostTab template = new FlatCostTab();
		template.setCode("DEFY");
		unit.setCostTemplate(template);
		FlatCostTab own = new FlatCostTab();
		own.setCode("DEFY");
		FlatCalcCostItem glf = (FlatCalcCostItem) own.createCalcCostItem();
		glf.setCode("GLF");
		// Level 1 and an audit record with an audit rate of 25 give GLF the pre-audit data that
		// the restore has to respect.
		glf.setLevel(1);
		NormalCalcCostItemAudit audit = new NormalCalcCostItemAudit();
		audit.setAuditRate(25);
		glf.setAudit(audit);
		own.add(glf);
		quota.setCostTab(own);

		// 取消独立取费恢复为空模板时，带审前数据的费用项保留并提示
		assertNotNull(FeeRateService.setQuotaTemplate(unit));
		// The quota's tab still holds GLF first after the restore.
		assertEquals("GLF", ((CalcCostItem) quota.getCostTab().getItem(0)).getCode());
	}
}
