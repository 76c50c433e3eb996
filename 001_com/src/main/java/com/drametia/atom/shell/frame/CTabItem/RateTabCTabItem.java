/*
 * Tab item that hosts a RateComposite. It passes the selected CostItem to the composite and
 * forwards refresh and function-status requests. setControl must attach the composite first, since
 * selectionChanged, refresh and refreshFuncStatus all use it.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.project.rate.RateComposite;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * 费率
 * <p>Title: RateTabCTabItem</p>
 */
public class RateTabCTabItem extends CTabItem implements ISelectionTabListener,
		IViewNeedRefresh,IRefreshFuncStatus {

	private RateComposite rateComposite;
	//tab当前对应相应的阶段（编制、审核、造价等）
	private String currentLevel;

	/**
	 * @param parent the parent of this item
	 * @param model TabItemModel
	 */
	public RateTabCTabItem(CTabFolder parent, TabItemModel model, String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel = currentLevel;
	}

	public void setControl(Control control) {
		// A control of any other type is ignored and is not attached to the tab.
		if (!(control instanceof RateComposite)) {
			return;
		}
		rateComposite = (RateComposite) control;
		super.setControl(control);
	}

	@Override
	public void selectionChanged(ISelection selection) {
		if (!(selection instanceof StructuredSelection)) {
			return;
		}
		StructuredSelection item = (StructuredSelection) selection;
		// A selection whose first element is not a CostItem, or an empty one, leaves the rate
		// composite's item unchanged.
		if(item.getFirstElement() instanceof CostItem){
			CostItem costItem=(CostItem)item.getFirstElement();
			rateComposite.setCostItem(costItem);
		}
	}

	/**
	 * refreshView also calls this method, so both refresh paths reload the rate composite in the
	 * same way.
	 */
	public void refresh(){
		rateComposite.refresh();
	}

	public String getCurrentLevel() {
		return currentLevel;
	}

	@Override
	public void refreshView() {
		this.refresh();
	}

	@Override
	public void refreshFuncStatus() {
		rateComposite.refreshFuncStatus();
	}

}
