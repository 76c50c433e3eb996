/*
 * A tab that holds a cost summary grid. It takes the first CostItem from outside selections as the
 * grid's input and passes view refresh requests on to the grid. The level string given at
 * construction is only kept for callers to read.
 */
package com.drametia.atom.shell.ps.summary;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

public class CostSummaryCTabItem extends CTabItem implements
		ISelectionTabListener, IViewNeedRefresh {
	private String currentLevel;

	private CostSummaryGridComposite cmpCostSummary;

	public CostSummaryCTabItem(CTabFolder parent, TabItemModel model,
			String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel = currentLevel;
	}

	@Override
	public void setControl(Control control) {
		// Other controls are dropped without being attached. selectionChanged and refreshView both
		// use cmpCostSummary, so a grid must be set through this method before they run.
		if (!(control instanceof CostSummaryGridComposite)) {
			return;
		}
		cmpCostSummary = (CostSummaryGridComposite) control;
		super.setControl(control);
	}

	@Override
	public void selectionChanged(ISelection selection) {
		if (!(selection instanceof StructuredSelection)) {
			return;
		}
		StructuredSelection item = (StructuredSelection) selection;
		// If the first element is not a CostItem, the grid input is left as it was. This includes
		// an empty selection, whose first element is null.
		if (!(item.getFirstElement() instanceof CostItem)) {
			return;
		}

		CostItem costItem = (CostItem) item.getFirstElement();

		cmpCostSummary.setInput(costItem);

	}

	@Override
	public void refreshView() {
		cmpCostSummary.refreshGrid();

	}

	public String getCurrentLevel() {
		return currentLevel;
	}

}
