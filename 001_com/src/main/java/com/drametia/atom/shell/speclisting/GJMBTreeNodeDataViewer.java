/*
 * Data viewer for GJMBTreeNode rows: it reads check state, display name, code and quantity. Check
 * changes are written here, and every other edit goes to the superclass with the node's cost item.
 * A check change cascades one level down and one level up, then asks for a full table refresh.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class GJMBTreeNodeDataViewer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object obj, String property) {
		if(!(obj instanceof GJMBTreeNode)){ return null; }
		GJMBTreeNode node = (GJMBTreeNode) obj;
		// The checked key is matched case-sensitively while name and code ignore case; qty comes
		// from a Quota or a Listing and is null for other cost items.
		if("checked".equals(property)){
			return node.isChecked();
		}
		if("name".equalsIgnoreCase(property)){
			return node.getCostItem().getDispName();
		}
		if("code".equalsIgnoreCase(property)){
			return node.getCostItem().getDispCode();
		}
		if("qty".equals(property)){
			if(node.getCostItem() instanceof Quota){
				Quota quota = (Quota)node.getCostItem();
				return quota.getQty();
			}else if(node.getCostItem() instanceof Listing){
				Listing listing = (Listing)node.getCostItem();
				return listing.getQty();
			}
		}
		return null;
	}
	
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String property, Object element) {
		if(!(obj instanceof GJMBTreeNode)){ return null; }
		GJMBTreeNode node = (GJMBTreeNode) obj;
		if("checked".equals(property) && element instanceof Boolean){
			return setDataChecked(node, (Boolean)element);
		}
		return super.setFieldValue(node.getCostItem(), property, element);
	}
	
	private AbstractDataViewer.RefreshType setDataChecked(GJMBTreeNode node,Boolean checked) {
		setChildrenChecked(node,checked);
		setParentCheckecd(node,checked);
		return AbstractDataViewer.RefreshType.TABLE;
	}

	/**
	 * Unchecking clears the immediate owner at once; checking sets the owner only once all its
	 * children are checked, e.g. checking the last unchecked of three siblings checks the parent.
	 */
	private void setParentCheckecd(GJMBTreeNode node, Boolean checked) {
		if(!node.hasParent()){ return; }
		if(checked){
			setParentSelect(node.getOwner());
		}else{
			node.getOwner().setChecked(false);
		}
	}
	
	// The parent becomes checked only when all of its children are checked
	private void setParentSelect(GJMBTreeNode node) {
		for(GJMBTreeNode childNode : node.getChildren()){
			if(!childNode.isChecked()){return;}
		}
		node.setChecked(true);
	}
	
	/**
	 * Only the node and its direct children change; grandchildren keep their flag.
	 */
	private void setChildrenChecked(GJMBTreeNode node,Boolean checked) {
		node.setChecked(checked);
		if(!node.hasChildren()){ return; }
		for(GJMBTreeNode childNode : node.getChildren() ){
			childNode.setChecked(checked);
		}
	}
	

}
