/*
 * Drives CalcTaxDialog without a user. It builds the dialog's controls on a throwaway shell and
 * types 100 into every editable HText. It then fires the selection listeners of the 确定 button and
 * reads the before-tax price written back into the material. No option item is clicked, so the
 * result depends on the first item being preselected.
 */
package com.drametia.atom.shell.project.material;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.widget.HText;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 计算材料税前价格：不点选项时按预选的第一项的系数计算并保存。
 */
public class CalcTaxDialogTest {

	private Shell shell;

	@Before
	public void open() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * Walks depth-first, adding each parent before its children, so controls inside nested
	 * composites are collected too.
	 */
	private static void collect(Composite parent, List<Control> controls) {
		for (Control c : parent.getChildren()) {
			controls.add(c);
			if (c instanceof Composite) {
				collect((Composite) c, controls);
			}
		}
	}

	@Test
	public void preselectedFirstItemGivesTheCoefficient() {
		Option option = new Option("TaxType");
		option.addOptionItem("1", "粮食、农产品");
		option.addOptionItem("2", "砂、土、石材、砖瓦、石灰以及水泥");
		Material material = new Material();
		CalcTaxDialog dialog = new CalcTaxDialog(shell, material, option);
		dialog.create();
		List<Control> controls = new ArrayList<Control>();
		collect(dialog.getShell(), controls);
		for (Control c : controls) {
			// Only editable HText fields receive 100. Read-only HText fields are left as they are.
			if (c instanceof HText && ((HText) c).getEditable()) {
				((HText) c).setText("100");
			}
		}
		for (Control c : controls) {
			if (c instanceof Button && "确定".equals(((Button) c).getText())) {
				// A null event is passed to notifyListeners. Every button labelled 确定 gets the
				// Selection event.
				c.notifyListeners(SWT.Selection, null);
			}
		}
		// The 100 typed in is expected to be stored as 88.0 using the preselected first item's
		// coefficient.
		assertEquals(88.0, material.getBeforeTaxPrice(), 1e-9);
	}
}
