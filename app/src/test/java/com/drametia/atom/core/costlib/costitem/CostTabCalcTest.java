/*
 * Tests cost-table calculation on a one-quota project. Labour R1 is 200 with quantity 1 under
 * listing and quota quantities of 1, so RGF is 200 in the base expressions. Items are percentages
 * of their bases, and the table total feeds the quota price.
 */
package com.drametia.atom.core.costlib.costitem;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 费用表：每个费用项 = 基数表达式 × 费率 %，按引用关系排序计算，合计进定额单价。
 */
public class CostTabCalcTest {

	@BeforeClass
	public static void env() {
		CalcTestEnv.init();
	}

	/**
	 * Uses the code as the name as well; the rate is a percentage, so 20 means 20% of the base.
	 */
	private static CalcCostItem item(CostTab tab, String code, String base, double rate) {
		CalcCostItem item = tab.createCalcCostItem();
		item.setCode(code);
		item.setName(code);
		item.setBaseExpression(base);
		item.setRate(rate);
		tab.add(item);
		return item;
	}

	/**
	 * Listing and quota quantities are both 1, so the quota's values equal its unit values.
	 */
	private static Quota quotaWithTab(Project project, CostTab tab) {
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		CalcTestEnv.content(quota, "R1", "R", 200, "1");
		tab.setCode("DEFY");
		quota.setCostTab(tab);
		return quota;
	}

	@Test
	public void itemsAreSummedInDependencyOrder() {
		Project project = new Project();
		CostTab tab = new CostTab();
		// 利润排在管理费前面，但以管理费为基数：先算管理费
		CalcCostItem lr = item(tab, "LR", "RGF+GLF", 10);
		CalcCostItem glf = item(tab, "GLF", "RGF", 20);
		Quota quota = quotaWithTab(project, tab);
		project.calc();
		assertEquals(40, glf.getTotal(), 1e-9);
		assertEquals(24, lr.getTotal(), 1e-9);
		assertEquals(64, tab.getTotal(), 1e-9);
		// 无合计编码：定额单价 = 人材机 200 + 费用表合计 64
		assertEquals(264, quota.getPrice(), 1e-9);

		// 改费率后重算
		glf.setRate(25);
		// With rate 25: GLF = 200 × 25% = 50, LR = (200 + 50) × 10% = 25, price = 200 + 75 = 275.
		project.calc();
		assertEquals(50, glf.getTotal(), 1e-9);
		assertEquals(25, lr.getTotal(), 1e-9);
		assertEquals(275, quota.getPrice(), 1e-9);
	}

	@Test
	public void sumCodeItemIsTheQuotaPrice() {
		Project project = new Project();
		CostTab tab = new CostTab();
		item(tab, "GLF", "RGF", 20);
		item(tab, "HJ", "RGF+CLF+JXF+GLF", 100);
		tab.setSumCode("HJ");
		Quota quota = quotaWithTab(project, tab);
		// HJ = (200 + 0 + 0 + 40) × 100% = 240. With sumCode HJ, the table total is that item
		// alone, not GLF + HJ = 280, and it becomes the quota price.
		project.calc();
		assertEquals(240, tab.getTotal(), 1e-9);
		assertEquals(240, quota.getPrice(), 1e-9);
	}
}
