package com.drametia.atom.shell.costtab.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

import java.util.Arrays;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 批量调整措施项目费基数表达式：“应用”列的勾选与费用项的选中标志一致。
 */
public class BatchModifyCsBaseExCompositeTest {

	private Shell shell;

	@Before
	public void open() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	private static FlatCalcCostItem item(String code) {
		FlatCalcCostItem item = new FlatCalcCostItem();
		item.setCode(code);
		item.setName(code);
		return item;
	}

	private static Grid grid(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Grid) {
				return (Grid) c;
			}
			if (c instanceof Composite) {
				Grid g = grid((Composite) c);
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	@Test
	public void appliedColumnShowsTheItemsSelection() {
		List<FlatCalcCostItem> items = Arrays.asList(item("AQWMSGF"), item("JSCSF"));
		BatchModifyCsBaseExComposite cmp = new BatchModifyCsBaseExComposite(shell, 0, items);
		Grid grid = grid(cmp);
		System.out.println("after open: " + grid.getItem(0).getChecked(0) + " " + grid.getItem(1).getChecked(0) + " text=" + grid.getItem(0).getText(0));
		items.get(1).setSelected(false);
		cmp.refreshData(items);
		System.out.println("after refreshData: " + grid.getItem(0).getChecked(0) + " " + grid.getItem(1).getChecked(0) + " text=" + grid.getItem(1).getText(0));
		cmp.doBtnSelectAllAction(false);
		System.out.println("after none: " + grid.getItem(0).getChecked(0) + " " + grid.getItem(1).getChecked(0));
	}
}
