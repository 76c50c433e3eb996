/*
 * A variant of the other-project-fee tab that customises the two factory methods its parent calls
 * when it builds the sash. The summary grid loses its add-child menu entry and button. The detail
 * part creates no JRG tab, ignores day-work updates and builds its own contractor service fee tab,
 * and that tab's grid is the one place here where an add-child button is created.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.costtab.qt.QTFlatCostTabMainComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class QTFlatCostTab17Composite extends QTFlatCostTabComposite {
	public QTFlatCostTab17Composite(Composite parent, int style) {
		super(parent, style);
	}

	protected SumFlatCostTabMainComposite createQTCostTabPart(HSimpleSashForm sashForm) {
		return new SumFlatCostTabMainComposite(sashForm, 0) {
			protected void createUIMainPart() {
				super.createUIMainPart();
				Menu grdMenu = gridTreeViewer.getGrid().getMenu();
				// A grid that has no context menu, or whose menu has no items, is left as it is.
				if (grdMenu == null) {
					return;
				}

				MenuItem[] items = grdMenu.getItems();
				if (CollectionUtil.isEmpty(items)) {
					return;
				}
				for (MenuItem menuItem : items) {
					// Only the first entry whose text matches exactly is disposed; the loop then
					// stops.
					if (StringUtil.sameStr(menuItem.getText(), "添加子项")) {
						menuItem.dispose();
						break;
					}
				}
			}

			@Override
			protected void createAddSub(Composite cmpContainer) {

			}
		};
	}

	protected void createQTDetailPart(HSimpleSashForm sashForm, SumFlatCostTabMainComposite mainFlatCostTabCmp) {
		otherCostTabCompsite = new FlatCostTabDetailComposite(sashForm, 0, mainFlatCostTabCmp) {

			protected void createJRGTabItem() {

			}

			protected void createRGJCTabItem() {
				super.createRGJCTabItem();
			}

			protected void updateDayWork(CostItem data) {
			}

			public void refreshRGJCVisible(SpecListing specListing) {

				super.refreshRGJCVisible(specListing);
			}

			protected void createZCBFWFTabItem() {
				// The tab's grid uses the contractorCostGridScheme.xml column scheme and is stored
				// in zcbfwfCostTabComp before it becomes the tab's control.
				CTabItem tiZCBFWF = new CTabItem(tabCostTable, SWT.FLAT);
				tiZCBFWF.setText(" 总承包服务费 ");
				zcbfwfCostTabComp = new QTFlatCostTabMainComposite(tabCostTable, topCostTabComposite,
						"contractorCostGridScheme.xml") {
					@Override
					protected void createAddSub(Composite cmpContainer) {
						Button btnAddChildren = new Button(cmpContainer, SWT.NONE);
						btnAddChildren.setText("添加子项");
						// The button's listener is built by the composite's controller, so adding
						// a child goes through it.
						btnAddChildren.addSelectionListener(compositeCtrl.buildAddChildSelectionListener());
					}
				};
				tiZCBFWF.setControl(zcbfwfCostTabComp);
			}

		};
	}
}
