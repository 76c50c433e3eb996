/*
 * Fee rate tab item. Selections whose first element is an IFeeHolder are handed to the
 * FeeRateComposite kept by setControl, and refreshView reloads the composite from its current cost
 * item. buildCommonActionStatus disables all common actions once a composite is attached.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.shell.feerate.FeeRateComposite;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.IBuildCommonActionStatus;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * 费率面板
 */
public class FeeRateCTabItem extends CTabItem implements ISelectionTabListener,IBuildCommonActionStatus,IViewNeedRefresh {

	private FeeRateComposite feeRateComposite;
	
	private String currentLevel;

	/**
	 * @param parent
	 * @param model
	 */
	public FeeRateCTabItem(CTabFolder parent, TabItemModel model,String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel = currentLevel;
	}

	@Override
	public void setControl(Control control) {
		super.setControl(control);
		// A control that is not a FeeRateComposite is set but not kept, so getFeeRateComposite can
		// return null.
		if(!(control instanceof FeeRateComposite)) return;
		feeRateComposite = (FeeRateComposite)control;
	}
	
	public void selectionChanged(ISelection selection) {
		if(!(selection instanceof StructuredSelection)) return;
		
		StructuredSelection item = (StructuredSelection)selection;
		// Other first elements leave the current fee holder in place.
		if(item.getFirstElement() instanceof IFeeHolder){
			IFeeHolder feeHolder = (IFeeHolder)item.getFirstElement();
			feeRateComposite.setFeeHolder(feeHolder);
		}
	}

	public FeeRateComposite getFeeRateComposite() {
		return feeRateComposite;
	}

	public String getCurrentLevel() {
		return currentLevel;
	}

	@Override
	public void buildCommonActionStatus() {
		// With no composite attached the action statuses stay unchanged; otherwise both paths
		// below end with every common action disabled.
		if(feeRateComposite == null) return;
		
		//使用接口方式
		if(!(feeRateComposite instanceof ICommonActionForView)){
			CommonActionUtils.setAllCommonActionStatus(false);
			return;
		}
		
		CommonActionUtils.setAllCommonActionStatus(false);
	}
	
	@Override
	public void refreshView() {
		// Re-sets the composite's own cost item as its fee holder to reload the view. A null item,
		// or one that is not an IFeeHolder, leaves the view as it is. Requires an attached
		// composite.
		CostItem costItem = feeRateComposite.getCostItem();
		if(costItem instanceof IFeeHolder){
			feeRateComposite.setFeeHolder((IFeeHolder)costItem);
		}
		
	}
}
