/*
 * Drives quantity-row edit commands on a listing's formula through the command history, then
 * undoes them one at a time. Each execute pushes one command, so the three undo calls unwind them
 * newest first: the blank-row insert, then the count change, then the new row itself.
 */
package com.drametia.atom.shell.qty.command;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.CommandHistoryManager;

/**
 * 工程量计算表的编辑命令经命令历史执行、撤销：在新建行录入计算式即新增一行，工程量为计算式×数量，
 * 插入的空行数量为1；清单工程量随之变化，撤销后还原。
 */
public class QtyExprCommandsTest {

	private Listing listing;

	private MultyFormula formula;

	@Before
	public void buildProject() {
		CalcTestEnv.init();
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "0", "0");
		listing = (Listing) quota.getOwner();
		formula = listing.getFormula();
	}

	@Test
	public void newRowCalcAndCountSetListingQtyAndUndo() {
		CommandHistoryManager history = CommandHistoryManager.getInstance();
		// Row count before any edit; the last undo must bring the formula back to exactly this
		// size.
		int before = formula.childrenSize();
		// 新建行录入计算式
		history.execute(new CalcFormulaCommand(listing, formula, null, "3*4", null, null));
		assertEquals(before + 1, formula.childrenSize());
		assertEquals(12, formula.getRealQty(), 1e-9);
		// The row entered on the new-row line is appended, so it is the last one, and the 12 above
		// is 3*4 × a count of 1.
		QtyExpression row = formula.getQtyExpressionList().get(formula.childrenSize() - 1);
		// 该行数量改为2：工程量 = 计算式 × 数量
		history.execute(new QtySumExprCommand(listing, formula, row, "2"));
		assertEquals(24, formula.getRealQty(), 1e-9);
		assertEquals(24, listing.getQty(), 1e-9);
		// 插入的空行数量为1，不改变工程量
		history.execute(new InsertQtyItemCommand(listing, formula, 0));
		assertEquals("1", formula.getQtyExpressionList().get(0).getSum());
		assertEquals(24, formula.getRealQty(), 1e-9);

		history.undo();
		history.undo();
		assertEquals(12, formula.getRealQty(), 1e-9);
		history.undo();
		assertEquals(before, formula.childrenSize());
		assertEquals(0, listing.getQty(), 1e-9);
	}
}
