/*
 * Tab item for the material and machine panel. It forwards the first selected CostItem to its
 * Equipment16Composite and delegates refresh and the provider tool item switch to it; every method
 * after setControl uses that composite without a null check.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.project.equipment.Equipment16Composite;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * 材机面板
 * 
 */
public class Equipment16CTabItem extends CTabItem implements
		ISelectionTabListener,IViewNeedRefresh {

	private Equipment16Composite equipmentComposite;
	
	private String currentLevel;

	/**
	 * @param parent
	 * @param model
	 */
	public Equipment16CTabItem(CTabFolder parent, TabItemModel model,String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel = currentLevel;
	}

	@Override
	public void setControl(Control control) {
		super.setControl(control);
		// The cast is unchecked: the control must be an Equipment16Composite or null, and any
		// other type throws ClassCastException.
		equipmentComposite = (Equipment16Composite)control;
	}
	
	public void selectionChanged(ISelection selection) {
		if(!(selection instanceof StructuredSelection)) return;
		
		StructuredSelection item = (StructuredSelection)selection;
		// Selections whose first element is not a CostItem leave the composite unchanged.
		if(item.getFirstElement() instanceof CostItem){
			CostItem costItem = (CostItem)item.getFirstElement();
			equipmentComposite.setCostItem(costItem);
		}
	}
	
	@Override
	public void refreshView() {
		equipmentComposite.refresh();
	}

	public String getCurrentLevel() {
		return currentLevel;
	}
	
	public void switchProviderToolItem(){
		equipmentComposite.switchProviderToolItem();
	}
}
