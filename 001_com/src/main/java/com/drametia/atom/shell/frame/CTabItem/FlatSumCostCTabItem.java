/*
 * Tab item that hosts a FlatSumCostComposite and passes the selected CostItem and refresh requests
 * to it. setControl must attach the composite before selectionChanged, refleshSubcostTab or
 * refreshView run, because each of them uses the field it sets.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.flatsumcostview.FlatSumCostComposite;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * 已调-含量标签
 */
public class FlatSumCostCTabItem extends CTabItem implements ISelectionTabListener,
		IViewNeedRefresh {

	private FlatSumCostComposite flatSumCostComposite;
	//tab当前对应相应的阶段（编制、审核、造价等）
	private String currentLevel;

	/**
	 * @param parent the parent of this item
	 * @param model TabItemModel
	 */
	public FlatSumCostCTabItem(CTabFolder parent, TabItemModel model, String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel = currentLevel;
	}

	public void setControl(Control control) {
		//设置状态参数
		if (!(control instanceof FlatSumCostComposite)) {
			return;
		}
		flatSumCostComposite = (FlatSumCostComposite) control;
		super.setControl(control);
	}

	@Override
	public void selectionChanged(ISelection selection) {
		if (!(selection instanceof StructuredSelection)) {
			return;
		}
		StructuredSelection item = (StructuredSelection) selection;

		// If the first element is not a CostItem, including the null first element of an empty
		// selection, the composite's current item is left unchanged.
		if (!(item.getFirstElement() instanceof CostItem)) {
			return;
		}

		CostItem costItem = (CostItem) item.getFirstElement();
		flatSumCostComposite.setCurItem(costItem);
	}

	/**
	 * Does the same as refreshView: both reload the composite's current item.
	 */
	public void refleshSubcostTab(){
		flatSumCostComposite.refreshCurItem();
	}

	@Override
	public void refreshView() {
		flatSumCostComposite.refreshCurItem();
	}

	public String getCurrentLevel() {
		return currentLevel;
	}
}
