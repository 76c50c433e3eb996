/*
 * Supplies tree-grid rows for cost items, choosing the children by the type of the parent node.
 * Two flags set at construction steer it: isUnitCost picks level 0 instead of level 1 for group
 * listings and step costs. isCalTypeQuota shows the children of listings in place of the listings
 * themselves. Nodes wrapped in ApplyAdjTreeModel are unwrapped to collect CheckQuota rows, and
 * anything not matched falls back to the base ViewContentProvider.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ApplyTreeModelContentProvider extends ViewContentProvider {

	private boolean isUnitCost=false;
	/**
	 * Can be changed later through setCalTypeQuota, and the change takes effect on the next
	 * getElements call.
	 */
	private boolean isCalTypeQuota;
	public ApplyTreeModelContentProvider(boolean isUnitCost,boolean isCalTypeQuota) {
		this.isUnitCost=isUnitCost;
		this.isCalTypeQuota=isCalTypeQuota;
	}
	
	public void setCalTypeQuota(boolean calTypeQuota) {
		this.isCalTypeQuota = calTypeQuota;
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object[] getElements(Object parent) {
		// The quota route's branches mirror the ones below, so the flag takes effect inside the
		// helper methods rather than here.
		if(isCalTypeQuota)
			return getElementsByCalTypeQuota(parent);
		//清单页签只展示清单
		if(parent instanceof Quota)
			return new Object[0];
		if (parent instanceof Caption) {
			Caption item = (Caption) parent;
			return getElementsByCaption(item);
		} else if (parent instanceof GrpListing||parent instanceof StepCost) {
			if(isUnitCost)
				return getElementsByLevel((BaseItem)parent, 0);
			else
				return getElementsByLevel((BaseItem)parent, 1);
		}
		return getTreeModelChilds(parent);
	}
	
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object[] getElementsByCalTypeQuota(Object parent) {
		//清单页签只展示清单
		if(parent instanceof Quota)
			return new Object[0];
		if (parent instanceof Caption) {
			Caption item = (Caption) parent;
			return getElementsByCaption(item);
		} else if (parent instanceof GrpListing||parent instanceof StepCost) {
			if(isUnitCost)
				return getElementsByLevel((BaseItem)parent, 0);
			else
				return getElementsByLevel((BaseItem)parent, 1);
		}
		return getTreeModelChilds(parent);
	}


	private Object[] getTreeModelChilds(Object parent) {
		// A wrapper around a Listing yields its CheckQuota children. In quota mode, a wrapper
		// around a Caption yields the CheckQuota grandchildren gathered from each child. Any other
		// wrapper goes to the base provider.
		if(parent instanceof ApplyAdjTreeModel){
			ApplyAdjTreeModel model=(ApplyAdjTreeModel)parent;
			BaseItem baseItem=model.getBaseItem();
			List<CheckQuota> checkQuotas=new ArrayList<>();
			if(baseItem instanceof Listing)
				collectListingChilds(model, checkQuotas);
			else if(baseItem instanceof Caption&&isCalTypeQuota){
				List<BaseItem> children=model.getChildren();
				for (BaseItem child : children) 
					collectListingChilds(child, checkQuotas);
			}else
				return super.getElements(parent);
			return checkQuotas.toArray(new Object[0]);
		}
		return super.getElements(parent);
	}
	
	
	/**
	 * Appends each child that is an ApplyAdjTreeModel wrapping a CheckQuota, keeping their order
	 * and skipping all other children.
	 */
	private void collectListingChilds(BaseItem model,List<CheckQuota> checkQuotas) {

		List<BaseItem> children=model.getChildren();
		for (BaseItem child : children) {
			if(child instanceof ApplyAdjTreeModel&&((ApplyAdjTreeModel) child).getBaseItem() instanceof CheckQuota)
				checkQuotas.add((CheckQuota)((ApplyAdjTreeModel) child).getBaseItem());
		}
	}
	
	/**
	 * Only the first item returned decides the case. In quota mode, a list starting with a Listing
	 * is flattened into the children of every Listing in it, and non-listing items are dropped. A
	 * null or empty list gives an empty array.
	 */
	private Object[] getElementsByLevel(BaseItem parent, int level) {
		List<CostItem> items = CalcUtil.getItems((CostItem)parent, level);
		List<Object> elements=new ArrayList<>();
		if (!CollectionUtil.isEmpty(items)) {
			elements = CollectionUtil.castUp(items, Object.class);

			if (elements.get(0) instanceof Caption && level > 0) {//级别大于分部的时候才可以有分部
				return elements.toArray();
			} else if (isCalTypeQuota && elements.get(0) instanceof Listing){
				List<Object> result=new ArrayList<>();
				for (CostItem costItem : items) {
					if(costItem instanceof Listing){
						List<BaseItem> children=costItem.getChildren();
						if(!CollectionUtil.isEmpty(children))
							result.addAll(children);
					}
				}
				return result.toArray();
			}
			
		}
		return elements.toArray();
	}
	/**
	 * In quota mode each direct child that is a Listing is replaced by its children, or dropped if
	 * it has none, and other children are kept. For example, [Listing with 2 quotas, Caption]
	 * gives 3 rows.
	 */
	private Object[] getElementsByCaption(Caption parent) {
		List<Object> result=new ArrayList<>();
		if(isCalTypeQuota){
			List<BaseItem> directChildren=parent.getDirectChildren();
			if(CollectionUtil.isEmpty(directChildren))
				return result.toArray();
			for (BaseItem baseItem : directChildren) {
				if(baseItem instanceof Listing){
					if(baseItem.hasChildren())
						result.addAll(baseItem.getChildren());
				}else {
					result.add(baseItem);
				}
			}
			return result.toArray();
		}
		List<BaseItem> children=parent.getDirectChildren();
		if (!CollectionUtil.isEmpty(children))
			result.addAll(children);
		return result.toArray();
	}
	
	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof ApplyAdjTreeModel){
			ApplyAdjTreeModel model=(ApplyAdjTreeModel)element;
			BaseItem baseItem=model.getBaseItem();
			// The base provider is asked about the unwrapped item, not the wrapper.
			if(baseItem instanceof Caption){//基本算法是只要有子节点就返回true
				List<BaseItem> directChildren=((Caption)baseItem).getDirectChildren();
				return !CollectionUtil.isEmpty(directChildren);
			}
			return super.hasChildren(baseItem);
		}
		// An unwrapped Caption is judged by its related children, unlike the wrapped case, which
		// uses its direct children.
		if (element instanceof Caption) {
			Caption cap = (Caption) element;
			return !CollectionUtil.isEmpty(cap.getRelatedChildren());
		}
		return super.hasChildren(element);
	}
	
}
