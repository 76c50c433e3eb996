/*
 * Grid page built from the gjFeeDetailScheme.xml scheme that shows the cost tab of a
 * ComponentQuota, with FlatCalcCostItem rows handled by a plain EasyDataViewer. It implements
 * IRefreshable so other controls can redraw it after a recalculation.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.intf.IRefreshable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 零星材材料详情费用页
 * 
 *
 */
public class GJQuotaCostTabComposite extends BaseGridComposite implements
		IRefreshable {

	public GJQuotaCostTabComposite(Composite parent) {
		super(parent, "gjFeeDetailScheme.xml", SWT.NONE);
		registDataViewer(new EasyDataViewer(), new Class[] { FlatCalcCostItem.class });
	}

	/**
	 * A null quota clears the grid; otherwise the quota's cost tab becomes the input.
	 */
	public void setQuota(ComponentQuota quota) {
		if (quota == null) {
			super.setInput(null);
		} else {
			super.setInput(quota.getCostTab());
		}
	}

	/**
	 * Replaces the content provider with one that lists a CostTab's direct children as rows.
	 */
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider() {

			@Override
			public Object[] getElements(Object input) {
				if (input instanceof CostTab) {
					CostTab ct = (CostTab) input;
					if (ct.hasChildren()) {
						return ct.getChildren().toArray(new Object[0]);
					}
				}
				return null;
			}

		});
	}

	@Override
	public void performRefresh() {
		// Redraws the grid from the current input without resetting it.
		GridUtil.refreshGrid(gridTreeViewer);
	}

}
