/*
 * Shows a horizontal split form with the system-equipment pane first at 60% of the width and the
 * user-equipment pane second at 40%. A cost item given to setCostItem goes to both panes, but
 * refresh and the provider toggle reach only the system pane. The system pane is handed this
 * composite as its container once it exists, and showZBEquipment collapses or restores the part
 * tied to the form's first sash button.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.basic.ui.widget.simplesashform.SimpleSashButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class Equipment16Composite extends HComposite implements IRefreshable {
	private SysEquipment16Composite sysEquipCmp;
	private UserEquipment16Composite userEquipCmp;
	private HSimpleSashForm sfMain;

	public Equipment16Composite(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new FillLayout());
		sfMain = new HSimpleSashForm(this, SWT.RIGHT | SWT.HORIZONTAL);
		sysEquipCmp = new SysEquipment16Composite(sfMain, SWT.NONE);
		userEquipCmp = new UserEquipment16Composite(sfMain, true);
		sfMain.setWeights(new int[] { 60, 40 });
		// Runs after both panes are built, so the system pane is handed a fully built parent.
		sysEquipCmp.setContainer(this);
	}

	@Override
	public void performRefresh() {
	}

	public void setCostItem(CostItem costItem) {
		sysEquipCmp.setCostItem(costItem);
		userEquipCmp.setCostItem(costItem);
	}

	public void refresh() {
		sysEquipCmp.refresh();
	}

	public void switchProviderToolItem() {
		sysEquipCmp.switchProviderToolItem();
	}

	public void showZBEquipment(boolean show) {
		// Assumes the form has at least one sash button, since index 0 is read without a length
		// check.
		SimpleSashButton[] sashButtons = sfMain.getSashButtons();
		SimpleSashButton simpleSashButton = sashButtons[0];
		// Each branch acts only when the button's state differs from the request, so repeated
		// calls with the same flag do nothing.
		if (show) {
			if (simpleSashButton.isCollapsed()) {
				sfMain.doRusume(simpleSashButton);
				simpleSashButton.doSashButtonClick();
			}
		} else {
			if (!simpleSashButton.isCollapsed()) {
				int width = sfMain.getBounds().width;
				// A zero-width form, for example one not yet laid out, is left expanded.
				if (width != 0) {
					sfMain.doCollapsePart(simpleSashButton);
					simpleSashButton.doSashButtonClick();
				}
			}
		}
	}
}
