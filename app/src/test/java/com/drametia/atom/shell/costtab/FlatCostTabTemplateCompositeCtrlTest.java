package com.drametia.atom.shell.costtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.CalcTestEnv;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 子目模板：添加子项后，费用表的行序与表格树的行序一致。
 */
public class FlatCostTabTemplateCompositeCtrlTest {

	@Test
	public void addChildAfterNestedLastChildKeepsRowOrder() {
		FlatCostTab tab = new FlatCostTab();
		CalcTestEnv.costTabItem(tab, "P", "");
		FlatCalcCostItem c1 = CalcTestEnv.costTabItem(tab, "C1", "");
		c1.setLevel(2);
		FlatCalcCostItem c2 = CalcTestEnv.costTabItem(tab, "C2", "");
		c2.setLevel(2);
		FlatCalcCostItem g = CalcTestEnv.costTabItem(tab, "G", "");
		g.setLevel(3);
		Shell shell = new Shell(Display.getDefault());
		try {
			FlatCostTabTemplateComposite composite = new FlatCostTabTemplateComposite(shell, SWT.NONE, null);
			composite.setCostTab(tab);
			Grid grid = composite.getGridTreeViewer().getGrid();
			grid.setFocusItem(grid.getItem(0));

			// P 的最后一个子项 C2 下还有 G，新子项应排在 G 之后
			new FlatCostTabTemplateCompositeCtrl(composite).buildAddChildSelectionListener().widgetSelected(null);

			List<?> treeRows = composite.getTreeNodeCtrl().getDataList();
			assertEquals(5, tab.subSize());
			for (int i = 0; i < treeRows.size(); i++) {
				assertSame("row " + (i + 1), treeRows.get(i), tab.getItem(i));
			}
			assertSame(g, tab.getItem(3));
		} finally {
			shell.dispose();
		}
	}
}
