/*
 * For the batch adjustment of measure-fee base expressions, the composite shows one grid row per
 * cost item with an "apply" check in column 0, ticked at first. After one row is unticked and the
 * 基数值系数 option is selected, only the ticked item may be returned. Each test gets its own shell,
 * which is disposed afterwards.
 */
package com.drametia.atom.shell.costtab.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 批量调整措施项目费基数表达式：“应用”列逐行勾选，调整只用勾上的费用项。
 */
public class BatchModifyCsBaseExCompositeTest {

	private Shell shell;

	@Before
	public void open() {
		// A new shell per test is the parent of the composite. Disposing it after the test
		// releases the widgets.
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * Code and name are both set to the code, so rows are told apart by code only.
	 */
	private static FlatCalcCostItem item(String code) {
		FlatCalcCostItem item = new FlatCalcCostItem();
		item.setCode(code);
		item.setName(code);
		return item;
	}

	/** 控件树中第一个满足条件的控件 */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		// Depth-first search of the control tree. A non-null text is compared only through a
		// Button cast, so it may only be passed when looking for buttons.
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** 用户点单元格的复选框：表格翻转勾选并发出 SWT.CHECK 选择事件 */
	private static void click(Grid grid, GridItem item, int column) {
		// The tick is flipped before the event fires, so a listener that reads the cell sees the
		// new state. The event carries the item, SWT.CHECK and the column, as a real click on a
		// check cell would.
		item.setChecked(column, !item.getChecked(column));
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		e.index = column;
		grid.notifyListeners(SWT.Selection, e);
	}

	@Test
	public void unTickedRowIsLeftOutOfTheAdjustment() {
		List<FlatCalcCostItem> items = Arrays.asList(item("AQWMSGF"), item("JSCSF"));
		BatchModifyCsBaseExComposite cmp = new BatchModifyCsBaseExComposite(shell, SWT.NONE, items);
		Grid grid = find(cmp, Grid.class, null);
		// Both rows start ticked.
		assertTrue(grid.getItem(0).getChecked(0) && grid.getItem(1).getChecked(0));

		click(grid, grid.getItem(1), 0);
		// Selecting the coefficient option after the untick must not tick row 1 again.
		Button xs = find(cmp, Button.class, "基数值系数");
		xs.setSelection(true);
		xs.notifyListeners(SWT.Selection, new Event());

		assertTrue(grid.getItem(0).getChecked(0));
		assertFalse(grid.getItem(1).getChecked(0));
		// getCheckedItems returns only the first item, so the unticked row is left out of the
		// adjustment.
		assertEquals(Collections.singletonList(items.get(0)), cmp.getCheckedItems());
	}
}
