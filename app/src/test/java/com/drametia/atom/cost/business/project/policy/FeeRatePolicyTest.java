/*
 * Tests fee-rate and condition policies loaded from policy files, plus two policy edits to a cost
 * item's base expression. Each policy file is read from inline XML with XStream and passed to the
 * project's executor. The second argument lists the files in effect and the third lists all files
 * involved. Running it again with an empty second list undoes the file. The first test builds a
 * quota whose management fee GLF is a rate on labour RGF. It keeps that rate in three places: the
 * cost quota's rules, the unit project's rule tuples and the quota's cost table. The last two
 * tests call applyToCostTab directly, passing false to apply a policy and true to undo it.
 */
package com.drametia.atom.cost.business.project.policy;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.support.tuple.Tuples;
import com.thoughtworks.xstream.XStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 取费政策：政策文件(.pol，XStream)里的费率调整按系数改计价规则的费率，应用到定额的费用表；取消时恢复。
 */
public class FeeRatePolicyTest {

	@BeforeClass
	public static void env() {
		// Runs once for the whole class rather than before each test, so all four tests share one
		// initialised calculation environment.
		CalcTestEnv.init();
	}

	@Test
	public void feeRatePolicyAppliedAndUndone() throws Exception {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		// One labour content makes the RGF base 200. GLF at rate 20 on RGF then gives the 240
		// price asserted after calc: 200 + 20% × 200.
		CalcTestEnv.content(quota, "R1", "R", 200, "1");
		CostTab tab = new CostTab();
		tab.setCode("DEFY");
		CalcCostItem glf = tab.createCalcCostItem();
		glf.setCode("GLF");
		glf.setBaseExpression("RGF");
		glf.setRate(20);
		tab.add(glf);
		quota.setCostTab(tab);

		CostQuota costQuota = new CostQuota();
		costQuota.setName("计价规则");
		RuleList rules = new RuleList();
		// The cost quota's rule list for type Quota_1 holds GLF at "20". This string is the value
		// the policy scales.
		rules.addItem("GLF", "管理费").setValue("20");
		costQuota.setRateRules("Quota_1", rules);
		project.setCostQuota(costQuota);
		// From the quota, three owner steps lead to the unit project: quota, listing, spec
		// listing, then unit. unitWithCond below relies on the same chain.
		UnitProject unit = (UnitProject) quota.getOwner().getOwner().getOwner();
		RuleList unitRules = new RuleList();
		// unitRules takes its items from rules and is given the name Quota_1 so the policy's type
		// matches it. It is registered under the unit's project type, and the later "30" assertion
		// shows the policy updates this list as well.
		unitRules.assign(rules);
		unitRules.setName("Quota_1");
		List<RuleList> unitRuleLists = new ArrayList<>();
		unitRuleLists.add(unitRules);
		Tuples<String, List<RuleList>> tuples = Tuples.create();
		tuples.add(unit.getUnitProjectType(), unitRuleLists);
		project.setRateRuleTuples(tuples);
		// Calculating before any policy runs fixes the 240 baseline that the undo must return to.
		project.calc();
		assertEquals(240, quota.getPrice(), 1e-9);

		XStream xs = new XStream();
		// Lets XStream create the project's own classes named as XML elements: the policy file,
		// its adjust entries and the rule inside them.
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });
		// One fee-rate adjust for type Quota_1 that scales rule GLF by coef 1.5.
		PolicyFile file = (PolicyFile) xs.fromXML("<com.drametia.atom.cost.business.project.policy.PolicyFile><name>费率调整</name>"
				+ "<feeRateAdjusts><com.drametia.atom.cost.business.project.policy.FeeRatePolicyAdjust><type>Quota_1</type>"
				+ "<newRule><code>GLF</code><name>管理费</name><coef>1.5</coef></newRule>"
				+ "</com.drametia.atom.cost.business.project.policy.FeeRatePolicyAdjust></feeRateAdjusts>"
				+ "</com.drametia.atom.cost.business.project.policy.PolicyFile>");
		List<PolicyFile> files = new ArrayList<>(Collections.singletonList(file));
		// The same file appears as both the active list and the list of all files, so the executor
		// applies it.
		project.getExecutor().execute(project, files, new ArrayList<>(files));
		// 费率 20 × 1.5 = 30：计价规则、单位工程规则和定额费用表一起改，定额重算
		assertEquals("30", costQuota.getRateRules("Quota_1").getItem(0).getValue());
		assertEquals("30", unitRules.getItem(0).getValue());
		assertEquals(30, glf.getRate(), 1e-9);
		// 200 + 30% × 200 = 260, which shows the quota was recalculated with the new rate.
		assertEquals(260, quota.getPrice(), 1e-9);

		// 取消政策文件：恢复原规则
		project.getExecutor().execute(project, new ArrayList<>(), new ArrayList<>(files));
		assertEquals("20", costQuota.getRateRules("Quota_1").getItem(0).getValue());
		assertEquals(20, glf.getRate(), 1e-9);
		// After the undo the price is back to 200 + 20% × 200.
		assertEquals(240, quota.getPrice(), 1e-9);
	}

	@Test
	public void condSetPolicyUndoneGivesEachUnitProjectItsOwnValue() throws Exception {
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		// The two units start with different 檐高 values, 20 and 40. The undo therefore has to
		// remember a value per unit, not one value for all.
		UnitProject unit1 = unitWithCond(project, "20");
		UnitProject unit2 = unitWithCond(project, "40");

		XStream xs = new XStream();
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });
		PolicyFile file = (PolicyFile) xs.fromXML("<com.drametia.atom.cost.business.project.policy.PolicyFile><name>条件调整</name>"
				+ "<condSetAdjusts><com.drametia.atom.cost.business.project.policy.CondSetPolicyAdjust><type>UnitProject</type>"
				+ "<condList><com.drametia.atom.core.costlib.condition.Cond><name>檐高</name><value>60</value></com.drametia.atom.core.costlib.condition.Cond></condList>"
				+ "</com.drametia.atom.cost.business.project.policy.CondSetPolicyAdjust></condSetAdjusts>"
				+ "</com.drametia.atom.cost.business.project.policy.PolicyFile>");
		List<PolicyFile> files = new ArrayList<>(Collections.singletonList(file));
		// The condition-set adjust of type UnitProject sets 檐高 to 60, and the two assertions after
		// it show that both units receive it.
		project.getExecutor().execute(project, files, new ArrayList<>(files));
		assertEquals("60", unit1.getCondSet().getCond("檐高").getValue());
		assertEquals("60", unit2.getCondSet().getCond("檐高").getValue());

		// 取消政策文件：每个单位工程恢复自己原来的条件值
		project.getExecutor().execute(project, new ArrayList<>(), new ArrayList<>(files));
		assertEquals("20", unit1.getCondSet().getCond("檐高").getValue());
		assertEquals("40", unit2.getCondSet().getCond("檐高").getValue());
	}

	/** 单位工程(条件 檐高 = value)，下挂一个分部 */
	private static UnitProject unitWithCond(Project project, String value) {
		// Each call builds a new listing and quota under the same project, so two calls give two
		// separate unit projects. Both the spec listing and the unit get an empty LevelRateTable
		// before any policy runs.
		SpecListing spec = (SpecListing) CalcTestEnv.listingWithQuota(project, "1", "1").getOwner().getOwner();
		spec.setRateTable(new LevelRateTable());
		UnitProject unit = (UnitProject) spec.getOwner();
		unit.setRateTable(new LevelRateTable());
		CondSet condSet = new CondSet("", "");
		Cond cond = new Cond();
		cond.setName("檐高");
		cond.setValue(value);
		condSet.add(cond);
		unit.setCondSet(condSet);
		return unit;
	}

	@Test(timeout = 10000)
	public void baseExprReplaceWithOperandInsideNewText() {
		CostTab tab = new CostTab();
		CalcCostItem glf = tab.createCalcCostItem();
		glf.setCode("GLF");
		glf.setBaseExpression("RGF+JXF");
		tab.add(glf);
		CostTabPolicyBaseExprReplace replace = new CostTabPolicyBaseExprReplace();
		replace.setFeeCode("GLF");
		replace.setOldExpr("JXF");
		replace.setNewExpr("0.5*JXF");
		replace.applyToCostTab(tab, false);
		// 基数中的 JXF 换成 0.5*JXF 一次，不再在换出的文本里重复替换
		assertEquals("RGF+0.5*JXF", glf.getBaseExpression());
	}

	@Test
	public void addFeeBaseUndoKeepsOperandThatWasThereBefore() {
		CostTab had = new CostTab();
		CalcCostItem glf1 = had.createCalcCostItem();
		glf1.setCode("GLF");
		glf1.setBaseExpression("RGF+JXF");
		had.add(glf1);
		CostTab lacked = new CostTab();
		CalcCostItem glf2 = lacked.createCalcCostItem();
		glf2.setCode("GLF");
		glf2.setBaseExpression("RGF");
		lacked.add(glf2);
		CostTabPolicyAddFeeBase add = new CostTabPolicyAddFeeBase();
		add.setFeeCode("GLF");
		add.setAddExpr("+JXF");
		// had already contains JXF and lacked does not. The assertion after the second call shows
		// lacked gains +JXF.
		add.applyToCostTab(had, false);
		add.applyToCostTab(lacked, false);
		assertEquals("RGF+JXF", glf2.getBaseExpression());
		// 取消：只去掉应用时加上的 JXF，原有的 JXF 保留
		add.applyToCostTab(lacked, true);
		add.applyToCostTab(had, true);
		assertEquals("RGF", glf2.getBaseExpression());
		assertEquals("RGF+JXF", glf1.getBaseExpression());
	}
}
