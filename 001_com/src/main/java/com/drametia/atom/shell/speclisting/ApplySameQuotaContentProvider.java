/*
 * Decides which children each node contributes to the same-quota tree. Quotas are leaves. Captions
 * give their direct children. Group listings and step costs give items at depth 0 for unit cost
 * and 1 otherwise. A wrapper model around a unit project gives its children, or for unit cost the
 * children of its first child. Any other node goes to the base provider. With quota work types on,
 * listings in caption and level results are replaced by their child quotas. Both flags are fixed
 * at construction.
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
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ApplySameQuotaContentProvider extends ViewContentProvider {
	/**
	 * 是否综合单价
	 */
	private boolean isUnitCost = false;
	/**
	 * 是否启用定额工种
	 */
	private boolean isCalTypeQuota;
	public ApplySameQuotaContentProvider(boolean isUnitCost, boolean isCalTypeQuota) {
		this.isUnitCost = isUnitCost;
		this.isCalTypeQuota = isCalTypeQuota;
	}
	@Override
	public Object[] getElements(Object parent) {
		// The delegate takes the same branches as below; the work-type flag only changes behaviour
		// inside the caption and level helpers, which read it themselves.
		if (isCalTypeQuota) return getElementsByCalTypeQuota(parent);
		if (parent instanceof Quota) {
			return new Object[0];
		}
		if (parent instanceof Caption) {
			return getElementsByCaption((Caption)parent);
		}
		if (parent instanceof GrpListing || parent instanceof StepCost) {
			if (isUnitCost) {
				return getElementsByLevel((BaseItem)parent, 0);
			}else{
				return getElementsByLevel((BaseItem)parent, 1);
			}
		}
		if (parent instanceof ApplyAdjTreeModel) {
			ApplyAdjTreeModel model = (ApplyAdjTreeModel)parent;
			BaseItem baseItem = model.getBaseItem();
			if (baseItem instanceof UnitProject) {
				List<BaseItem> children = baseItem.getChildren();
				if (isUnitCost) {
					List<Object> elements = new ArrayList<>();
					// Unit cost shows the grandchildren under the first child. Without a child,
					// nothing is shown.
					if (CollectionUtil.isEmpty(children)) return elements.toArray(new Object[0]);
					List<BaseItem> grandson = children.get(0).getChildren();
					elements.addAll(grandson);
					return elements.toArray(new Object[0]);
				}else{
					// Without unit cost the unit project's direct children are shown as they are.
					return children.toArray(new Object[0]);
				}
			}else{
				// A wrapper around anything other than a unit project is passed whole to the base
				// provider, not unwrapped.
				return super.getElements(model);
			}
		}else{
			return super.getElements(parent);
		}
	}
	/**
	 * 启用定额工种时触发
	 */
	private Object[] getElementsByCalTypeQuota(Object parent){
		if (parent instanceof Quota) {
			return new Object[0];
		}
		if (parent instanceof Caption) {
			return getElementsByCaption((Caption)parent);
		}
		if (parent instanceof GrpListing || parent instanceof StepCost) {
			if (isUnitCost) {
				return getElementsByLevel((BaseItem)parent, 0);
			}else{
				return getElementsByLevel((BaseItem)parent, 1);
			}
		}
		if (parent instanceof ApplyAdjTreeModel) {
			ApplyAdjTreeModel model = (ApplyAdjTreeModel)parent;
			BaseItem baseItem = model.getBaseItem();
			if (baseItem instanceof UnitProject) {
				List<BaseItem> children = baseItem.getChildren();
				if (isUnitCost) {
					List<Object> elements = new ArrayList<>();
					if (CollectionUtil.isEmpty(children)) return elements.toArray(new Object[0]);
					List<BaseItem> grandson = children.get(0).getChildren();
					elements.addAll(grandson);
					return elements.toArray(new Object[0]);
				}else{
					return children.toArray(new Object[0]);
				}
			}else{
				return super.getElements(model);
			}
		}else{
			return super.getElements(parent);
		}
	}
	/**
	 * 按节点查询下级
	 */
	private Object[] getElementsByLevel(BaseItem parent, int level){
		List<CostItem> items = CalcUtil.getItems((CostItem)parent, level);
		List<Object> elements = new ArrayList<>();
		if (CollectionUtil.isEmpty(items)) return elements.toArray();
		
		elements = CollectionUtil.castUp(items, Object.class);
		
		if (elements.get(0) instanceof Caption && level > 0) {
			return elements.toArray();
		}
		if (isCalTypeQuota && elements.get(0) instanceof Listing) {
			elements = new ArrayList<>();
			for (CostItem costItem : items) {
				if (costItem instanceof Listing) {
					List<BaseItem> children = costItem.getChildren();
					if (CollectionUtil.isEmpty(children)) continue;
					elements.addAll(children);
				}
			}
			return elements.toArray();
		}
		
		
		return elements.toArray();
	}
	/**
	 * With work types on, listings are flattened in order and other children kept: [L1(Q1), Q2,
	 * L2()] gives [Q1, Q2]. Otherwise direct children are returned as they are. No children gives
	 * an empty array.
	 */
	private Object[] getElementsByCaption(Caption parent){
		List<Object> result = new ArrayList<>();
		
		if (isCalTypeQuota) {
			List<BaseItem> directChildren = parent.getDirectChildren();
			if (CollectionUtil.isEmpty(directChildren)) return result.toArray();
			for (BaseItem baseItem : directChildren) {
				if (baseItem instanceof Listing) {
					if (baseItem.hasChildren()) {
						result.addAll(baseItem.getChildren());
					}
				}else{
					result.add(baseItem);
				}
			}
			return result.toArray();
		}
		
		List<BaseItem> children = parent.getDirectChildren();
		if (!CollectionUtil.isEmpty(children)) {
			result.addAll(children);
		}
		return result.toArray();
	}
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof ApplyAdjTreeModel) {
			ApplyAdjTreeModel model = (ApplyAdjTreeModel)element;
			return super.hasChildren(model.getBaseItem());
		}
		if (element instanceof Caption) {
			Caption cap = (Caption)element;
			//引用分部分项
			return !CollectionUtil.isEmpty(cap.getRelatedChildren());
		}
		return super.hasChildren(element);
	}
}
