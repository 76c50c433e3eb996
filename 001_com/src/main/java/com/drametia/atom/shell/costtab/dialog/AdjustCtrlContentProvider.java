/*
 * Feeds a JFace tree viewer from a list of AdjustControl rows, using each row's child rows and
 * owner for the hierarchy. Unit-project rows are shown without children, and specification-listing
 * rows never report children.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * content 提供器
 *       	
 */
public class AdjustCtrlContentProvider implements ITreeContentProvider{

	/**
	 * 当提供器不再使用时，此接口将被调用。是提供器释放资源的地方。
	 */
	@Override
	public void dispose() {
		
	}
	
	/**
	 * 这个方法在，当 viewer 的inputInput发生变化时被调用。newInput：为新的输入对象。
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		
	}

	/**
	 * 当调用viewer 的setInput 或 refresh 方法时 ，
	 * IContentProvider.getElements(Object inputElement) 将被调用， 返回的 是所有将要被显示的元素。 
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a List of AdjustControl; any other input yields null, not an empty
		// array.
		if(inputElement instanceof List){
			@SuppressWarnings("unchecked")
			List<AdjustControl> lstItems = (List<AdjustControl>)inputElement;
			return lstItems.toArray();
		}
		return null;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if(!(parentElement instanceof AdjustControl)){
			return new Object[0];
		}
		
		AdjustControl adjustControl = (AdjustControl)parentElement;
		CostItem costItem = adjustControl.getCostItem();
		if(costItem == null){
			return new Object[0];
		}
		
		List<AdjustControl> children = adjustControl.getItems();
		if(CollectionUtil.isEmpty(children)){
			return new Object[0];
		}
		
		/**
		 * 对于单位工程，不显示其子项
		 */
		if(CostItemUtil.isUnitCost(costItem)&& (costItem instanceof UnitProject)){
			return new Object[0];
		}
		
		
		return children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		if(element instanceof AdjustControl){
			AdjustControl adjustControl = (AdjustControl)element;
			// The owner link lets the viewer walk up to a row's parent, for example when revealing
			// that row.
			return adjustControl.getOwner();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(!(element instanceof AdjustControl)){
			return false;
		}
		
		AdjustControl adjustControl = (AdjustControl)element;
		CostItem costItem = adjustControl.getCostItem();
		if(costItem == null){
			return false;
		}
		
		// SpecListing rows are leaves; every other row defers to AdjustControl.hasChildren.
		if(costItem instanceof SpecListing){
			return false;
		}
		return adjustControl.hasChildren();
	}

}
