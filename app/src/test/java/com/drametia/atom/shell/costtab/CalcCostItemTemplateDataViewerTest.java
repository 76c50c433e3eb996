/*
 * In the cost template viewer, item A has base B, B has C*2 and D has A+1. Renaming A to C would
 * close the loop A → B → C with C being A itself. The rename must be refused, and A's code and the
 * other items' base expressions must stay as they were.
 */
package com.drametia.atom.shell.costtab;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.CalcTestEnv;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 费用模板中把费用代码改成会循环引用的代码时设置失败：代码和各费用项的基数表达式都回到修改前。
 */
public class CalcCostItemTemplateDataViewerTest {

	@Test
	public void refusedCodeLeavesTheExpressions() {
		FlatCostTab tab = new FlatCostTab();
		tab.setCode("QF");
		FlatCalcCostItem a = CalcTestEnv.costTabItem(tab, "A", "B");
		FlatCalcCostItem b = CalcTestEnv.costTabItem(tab, "B", "C*2");
		FlatCalcCostItem d = CalcTestEnv.costTabItem(tab, "D", "A+1");
		final Display display = Display.getDefault();
		// After 300 ms, any open shell is closed, such as the refusal message, so the blocking
		// call below can return.
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				shell.close();
			}
		});

		// On refusal, A's code stays "A". B's "C*2" and D's "A+1", which refers to A, stay as
		// written.
		new CalcCostItemTemplateDataViewer().setFieldValue(a, "code", "C");

		assertEquals("A", a.getCode());
		assertEquals("C*2", b.getBaseExpression());
		assertEquals("A+1", d.getBaseExpression());
	}
}
