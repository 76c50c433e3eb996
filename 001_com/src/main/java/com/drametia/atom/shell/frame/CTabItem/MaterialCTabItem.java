/*
 * Tab item that hosts a MaterialComposite. It passes the selected CostItem to the composite,
 * refreshes the composite's material grid and passes on function-status refreshes. setControl must
 * run first, because selectionChanged, refreshView and refreshFuncStatus all use the composite it
 * attaches.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.project.material.MaterialComposite;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * Title: MaterialCTabItem
 */
public class MaterialCTabItem extends CTabItem implements ISelectionTabListener, IViewNeedRefresh, IRefreshFuncStatus{

	private MaterialComposite materialComposite;
	//tab当前对应相应的阶段（编制、审核、造价等）
	private String currentLevel;
	
	/**
	 * @param parent the parent of this item
	 * @param model TabItemModel
	 */
	public MaterialCTabItem(CTabFolder parent, TabItemModel model,String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel = currentLevel;
	}

	public void setControl(Control control) {
		//设置状态参数
		if(!(control instanceof MaterialComposite)){
			return;
		}
		materialComposite = (MaterialComposite) control;
		super.setControl(control);
	}

	@Override
	public void selectionChanged(ISelection selection) {
		if (!(selection instanceof StructuredSelection)) {
			return;
		}
		StructuredSelection item = (StructuredSelection) selection;
		// Only a CostItem first element is passed on; any other selection, including an empty one,
		// changes nothing.
		if(item.getFirstElement() instanceof CostItem){
			CostItem costItem=(CostItem)item.getFirstElement();
			materialComposite.setCostItem(costItem);
		}
	}

	public void refreshView() {
		GridTreeViewer mtrGridView = materialComposite.getMaterialGridTreeViewer();
		// The grid selection is cleared before the refresh, so no row is left selected after the
		// reload.
		mtrGridView.getGrid().deselectAll();
		mtrGridView.refresh();
	}

	public String getCurrentLevel() {
		return currentLevel;
	}

	@Override
	public void refreshFuncStatus() {
		materialComposite.refreshFuncStatus();
	}

	/**
	 * Returns null until setControl has attached a MaterialComposite.
	 */
	public MaterialComposite getMaterialComposite() {
		return materialComposite;
	}
}
