/*
 * Same refusal as in the template viewer, here through CostItemCodeDealer on a cost table attached
 * to a quota. Renaming A (base B) to C while B's base is C*2 would make a cycle. The code and
 * every base expression must stay unchanged.
 */
package com.drametia.atom.shell.costtab.dealer;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 费用代码改成会循环引用的代码时设置失败：代码和各费用项的基数表达式都回到修改前。
 */
public class CostItemCodeDealerTest {

	@Test
	public void refusedCodeLeavesTheExpressions() {
		CalcTestEnv.init();
		// The calculation environment and a quota are built first; the table is attached to that
		// quota below.
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "1", "1");
		FlatCostTab tab = new FlatCostTab();
		FlatCalcCostItem a = CalcTestEnv.costTabItem(tab, "A", "B");
		FlatCalcCostItem b = CalcTestEnv.costTabItem(tab, "B", "C*2");
		FlatCalcCostItem d = CalcTestEnv.costTabItem(tab, "D", "A+1");
		// Attaching the table to a quota gives the items an owner inside a project.
		quota.setCostTab(tab);
		final Display display = Display.getDefault();
		// After 300 ms, any open shell is closed so a modal message cannot block the call below.
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				shell.close();
			}
		});

		// The first constructor argument is null, and the code and table controllers are both
		// built on the same tab.
		new CostItemCodeDealer(null, new CostItemCodeCtrl(tab), new FlatCostTabCtrl(tab)).setCodeValue(a, "C");

		assertEquals("A", a.getCode());
		assertEquals("C*2", b.getBaseExpression());
		assertEquals("A+1", d.getBaseExpression());
	}
}
