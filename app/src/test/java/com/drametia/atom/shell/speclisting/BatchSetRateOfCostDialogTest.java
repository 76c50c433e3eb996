/*
 * Opens the batch cost-rate dialog on two quotas that each carry their own cost table, then checks
 * that the tick in the first column survives a filter refresh. Because the column has no backing
 * field, an untick is kept only if the dialog records it from the Grid selection event, which the
 * test sends by hand.
 */
package com.drametia.atom.shell.speclisting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

import java.util.Arrays;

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
 * 批量设置子目费率：“选”列没有对应字段，勾选留在表格行上；过滤刷新后仍在，取消勾选的定额不调整。
 */
public class BatchSetRateOfCostDialogTest {

	private Shell shell;

	@Before
	public void open() {
		CalcTestEnv.init();
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * Depth-first search of the widget tree for the first control of the given type; a text is
	 * only compared for Buttons, since it is read through a Button cast.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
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

	/** 定额带自己的费用表（一个管理费费用项） */
	private static Quota quota(Project project) {
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		FlatCostTab tab = new FlatCostTab();
		FlatCalcCostItem glf = new FlatCalcCostItem();
		glf.setCode("GLF");
		glf.setName("管理费");
		tab.add(glf);
		quota.setCostTab(tab);
		return quota;
	}

	@Test
	public void tickStaysOnTheRowThroughFilterAndClick() {
		Project project = new Project();
		Quota a = quota(project);
		Quota b = quota(project);
		BatchSetRateOfCostDialog dialog = new BatchSetRateOfCostDialog(shell, Arrays.asList(a, b));
		dialog.create();
		Grid grid = find(dialog.getShell(), Grid.class, null);
		Button filter = find(dialog.getShell(), Button.class, "过滤");
		assertTrue(grid.getItem(0).getChecked() && grid.getItem(1).getChecked());

		filter.notifyListeners(SWT.Selection, new Event());
		assertTrue(grid.getItem(0).getChecked() && grid.getItem(1).getChecked());

		GridItem item = grid.getItem(1);
		item.setChecked(false);
		// Setting the check from code raises no event, so the event a Grid sends for a check-box
		// click is built here: the item, detail CHECK and column 0.
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		e.index = 0;
		grid.notifyListeners(SWT.Selection, e);
		// The refresh after the click must keep row 0 ticked and row 1 unticked.
		filter.notifyListeners(SWT.Selection, new Event());
		assertTrue(grid.getItem(0).getChecked());
		assertFalse(grid.getItem(1).getChecked());
		dialog.close();
	}
}
