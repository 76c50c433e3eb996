/*
 * Audit base expressions: A's is "B" and B's is "5". Setting B's to "A" would make the loop B → A
 * → B. The change must be refused, getAuditExpression must return the old "5", and the stored
 * audit expression must stay "5".
 */
package com.drametia.atom.shell.dialog;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 审定基数表达式造成循环引用时设置失败：费用项的审定基数表达式保持原值。
 */
public class AuditSupportCostTabDataViewTest {

	/**
	 * The audit object is returned, not the cost item, so the test can read back the stored
	 * expression.
	 */
	private static NormalCalcCostItemAudit item(FlatCostTab tab, String code, String auditExpr) {
		FlatCalcCostItem item = new FlatCalcCostItem();
		item.setCode(code);
		NormalCalcCostItemAudit audit = new NormalCalcCostItemAudit();
		audit.setAuditBaseExpr(auditExpr);
		item.setAudit(audit);
		tab.add(item);
		return audit;
	}

	@Test
	public void cyclicAuditExpressionIsNotKept() {
		FlatCostTab tab = new FlatCostTab();
		item(tab, "A", "B");
		NormalCalcCostItemAudit b = item(tab, "B", "5");
		final Display display = Display.getDefault();
		// After 300 ms, any open shell is closed so the refusal message does not block the call
		// below.
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				shell.close();
			}
		});

		// Item 1 of the tab is B. The returned value is the expression that will be kept.
		String expr = new AuditSupportCostTabDataView().getAuditExpression((FlatCalcCostItem) tab.getItem(1), "A", true);

		assertEquals("5", expr);
		assertEquals("5", b.getAuditBaseExpr());
	}
}
