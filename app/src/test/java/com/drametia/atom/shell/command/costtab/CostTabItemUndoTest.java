/*
 * Checks that undoing a cost-table edit restores the original expressions, not just the numbers.
 * Before each test a quota priced from a 200 labour content gets a flat cost table with GLF on
 * base RGF, and the project is calculated. The audit test sets the audit base value to 150 and
 * expects the expression "RGF" back on undo. The rate test overrides a rate evaluated from "10+5"
 * with 30. After undo the rate must be 15 again and the tab must still store "10+5".
 */
package com.drametia.atom.shell.command.costtab;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.util.CostTabAuditHelper;
import org.junit.Before;
import org.junit.Test;

/**
 * 定额费用表的修改命令撤销后还原原来的表达式：审前基数值改回原审前基数表达式，费率改回原费率表达式。
 */
public class CostTabItemUndoTest {

	private Project project;

	private FlatCostTab tab;

	private FlatCalcCostItem glf;

	@Before
	public void buildQuotaCostTab() {
		// Runs before every test, so each test gets its own project, tab and GLF item.
		CalcTestEnv.init();
		project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		CalcTestEnv.content(quota, "R1", "R", 200, "1");
		tab = new FlatCostTab();
		glf = CalcTestEnv.costTabItem(tab, "GLF", "RGF");
		glf.setName("管理费");
		quota.setCostTab(tab);
		project.calc();
	}

	@Test
	public void auditBaseValueUndoRestoresAuditBaseExpression() {
		NormalCalcCostItemAudit audit = new CostTabAuditHelper(glf).getQuotaCalcAuditItem();
		// A non-numeric audit base expression lets the undo show that the expression itself was
		// restored, not the number 150.
		audit.setAuditBaseExpr("RGF");
		ModifyCostTabItemAuditBaseValCommand command = new ModifyCostTabItemAuditBaseValCommand(glf, 150d, "150");
		command.execute();
		assertEquals("150", audit.getAuditBaseExpr());
		command.undo();
		assertEquals("RGF", audit.getAuditBaseExpr());
	}

	@Test
	public void rateUndoRestoresRateExpression() {
		tab.addRateExpr("GLF", "10+5");
		// Evaluates the stored rate expression 10+5, giving the rate 15 asserted next.
		tab.calcRateExpr(false);
		assertEquals(15, glf.getRate(), 1e-9);
		// The command sets the rate directly to 30, replacing the value that came from the
		// expression.
		ModifyCostTabItemRateCommand command = new ModifyCostTabItemRateCommand(glf, 30d);
		command.execute();
		assertEquals(30, glf.getRate(), 1e-9);
		command.undo();
		assertEquals(15, glf.getRate(), 1e-9);
		assertEquals("10+5", tab.getRateExprs().get("GLF"));
	}
}
