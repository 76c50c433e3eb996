/*
 * Tab item for the material and machine panel backed by an EquipmentComposite. setControl keeps
 * the composite, selectionChanged passes it the first selected CostItem, and refreshView and
 * switchProviderToolItem delegate to it.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.project.equipment.EquipmentComposite;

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
public class EquipmentCTabItem extends CTabItem implements
		ISelectionTabListener,IViewNeedRefresh {

	private EquipmentComposite equipmentComposite;
	
	private String currentLevel;

	/**
	 * @param parent
	 * @param model
	 */
	public EquipmentCTabItem(CTabFolder parent, TabItemModel model,String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel = currentLevel;
	}

	@Override
	public void setControl(Control control) {
		super.setControl(control);
		// Other control types are set on the tab but not kept, leaving the field at its previous
		// value or null.
		if(!(control instanceof EquipmentComposite)) return;
		equipmentComposite = (EquipmentComposite)control;
	}
	
	public void selectionChanged(ISelection selection) {
		if(!(selection instanceof StructuredSelection)) return;
		
		StructuredSelection item = (StructuredSelection)selection;
		// Only a CostItem as the first element updates the composite; anything else is ignored.
		if(item.getFirstElement() instanceof CostItem){
			CostItem costItem = (CostItem)item.getFirstElement();
			equipmentComposite.setCostItem(costItem);
		}
	}
	
	@Override
	public void refreshView() {
		// Requires setControl to have attached an EquipmentComposite first, as no null check is
		// made here.
		equipmentComposite.refresh();
	}

	public String getCurrentLevel() {
		return currentLevel;
	}
	
	public void switchProviderToolItem(){
		// Returns without doing anything when no composite is attached or it has already been
		// disposed.
		if(equipmentComposite==null||equipmentComposite.isDisposed()){
			return;
		}
		equipmentComposite.switchProviderToolItem();
	}
}
