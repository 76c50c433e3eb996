/*
 * Converts QDL in a quota's quantity row into the listing quantity and checks that a single undo
 * reverts both the row's expression and its count.
 */
package com.drametia.atom.shell.qty.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.CommandHistoryManager;

/**
 * 定额计算式中的QDL转换为清单量后撤销：计算式与数量各自还原。
 */
public class QuotaQDL2ListingQtyCommondTest {

	@Test
	public void undoRestoresExprAndSum() {
		CalcTestEnv.init();
		// The listing quantity 5 set here is what QDL turns into, giving "5*2" after the
		// conversion.
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "5", "0");
		MultyFormula formula = quota.getFormula();
		CommandHistoryManager history = CommandHistoryManager.getInstance();
		history.execute(new CalcFormulaCommand(quota, formula, null, "QDL*2", null, null));
		QtyExpression row = formula.getQtyExpressionList().get(formula.childrenSize() - 1);
		history.execute(new QtySumExprCommand(quota, formula, row, "QDL"));
		// The command is prepared with initialize before it is handed to the history, which then
		// executes it.
		QuotaQDL2ListingQtyCommond command = new QuotaQDL2ListingQtyCommond();
		command.initialize(quota, "qty", null);
		history.execute(command);
		assertEquals("5*2", row.getQtyExpr());

		history.undo();
		assertEquals("QDL*2", row.getQtyExpr());
		assertEquals("QDL", row.getSum());
	}
}
