/*
 * Tab item that shows the brand table of whichever Project is selected elsewhere. Selection
 * changes feed the project's BrandTable into the BrandTableComposite that setControl attached.
 * refreshView redraws that composite's grid, and buildCommonActionStatus lets the composite decide
 * which common actions are enabled. setControl must attach a BrandTableComposite before
 * selectionChanged or refreshView is called, since both use the field without a null check.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.IBuildCommonActionStatus;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.atom.shell.project.material.BrandTableComposite;

import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * 厂商表的选项卡面板
 * 
 */
public class BrandTableCTabItem extends CTabItem implements
		ISelectionTabListener,IViewNeedRefresh,IBuildCommonActionStatus{

	private BrandTableComposite brandTableComposite;
	
	private String currentLevel;

	/**
	 * @param parent
	 * @param model
	 */
	public BrandTableCTabItem(CTabFolder parent, TabItemModel model,String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel = currentLevel;
	}

	@Override
	public void setControl(Control control) {
		super.setControl(control);
		
		// Any other control is still set on the tab but not kept, so the field keeps its earlier
		// value or stays null.
		if(!(control instanceof BrandTableComposite)) return;
		brandTableComposite = (BrandTableComposite)control;
	}
	
	public void selectionChanged(ISelection selection) {
		if(!(selection instanceof StructuredSelection)) return;
		
		StructuredSelection item = (StructuredSelection)selection;
		// Only the first selected element counts; a selection that is not a Project is ignored and
		// the table keeps its input.
		if(item.getFirstElement() instanceof Project){
			Project project = (Project)item.getFirstElement();
			BrandTable brandTable = project.getBrandTable();
			// A project without a brand table gets an empty one stored on it, so later selections
			// of the same project show that same instance.
			if(brandTable == null){
				brandTable = new BrandTable();
				project.setBrandTable(brandTable);
			}
			brandTableComposite.setInputData(brandTable);
		}
	}
	
	@Override
	public void refreshView() {
		GridTreeViewer brandTableGridTreeViewer = brandTableComposite.getGridTreeViewer();
		// Selection is cleared before the refresh so no row stays selected after the rows change.
		brandTableGridTreeViewer.getGrid().deselectAll();
		brandTableGridTreeViewer.refresh();
	}

	public String getCurrentLevel() {
		return currentLevel;
	}

	@Override
	public void buildCommonActionStatus() {
		// With no composite attached yet, the common action statuses are left as they are.
		if(brandTableComposite == null) return;
		
		//使用基础扩展接口模式
		if(brandTableComposite instanceof ICommonActionForView){
			ICommonActionForView commonActionImpl = (ICommonActionForView) brandTableComposite;
			Map<CommonActionIdEnum,Boolean> commonActionMap = commonActionImpl
					.buildCommonActionStatusMap();
			CommonActionUtils.changeCommonActionStatus(commonActionMap);
		}else{
			CommonActionUtils.setAllCommonActionStatus(false);
		}
	}
}
