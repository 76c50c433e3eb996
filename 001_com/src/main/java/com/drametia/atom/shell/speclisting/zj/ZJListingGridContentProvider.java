/*
 * Tree content for the batch listing grid. Unit-cost unit projects skip their first tier. Captions
 * list their children plus an extra creator row. GrpListing and StepCost nodes draw their rows
 * from CalcUtil by level, while containers and listings list their direct children. hasChildren
 * agrees with this by reporting children only for Captions, ownerCls containers and Listings.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 批量编制清单，针对每个项目的专用树表提供器
 * </pre>
 */
public class ZJListingGridContentProvider extends ViewContentProvider {
	/**
	 * Works out each node's elements by its type, checking the types in a fixed order.
	 */
	@Override
	public Object[] getElements(Object parent) { 
		/** 单位工程批量 分部层次兼容  */
		if(parent instanceof UnitProject) {
			BaseItem bItem = (BaseItem) parent;
			// In unit-cost mode the UnitProject's first child stands in for it. This assumes the
			// child list is not empty.
			if(CostItemUtil.isUnitCost(bItem)) return getElements(bItem.getChildren().get(0));
		}
		
		/** 标题下返回其子级 */
		if(parent instanceof Caption) return getElementsByCaption((Caption)parent);
		/** 分部分项和措施项目清单分类下 */
		if(parent instanceof GrpListing || parent instanceof StepCost) {
			/** 单位工程批量取第0层，否则取第1层 */
			if(CostItemUtil.isUnitCost((BaseItem)parent)){
				// Uses level 0 in unit-cost mode, so the rows come directly from this node.
				List<Object> elements = getElementsByLevel((BaseItem)parent, 0);
				return elements.toArray();
			} else {
				// Uses level 1 otherwise, which goes one tier deeper through CalcUtil.getItems.
				List<Object> elements = getElementsByLevel((BaseItem)parent, 1);
				return elements.toArray();
			}
		}
		/** 工程容器或清单：返回直接子级，其它无子级 */ 
		if(BatchZJUtil.ownerCls.contains(parent.getClass()) || (parent instanceof Listing)) return ((BaseItem)parent).getChildren().toArray(); 
		return new Object[]{};
	}
	
	/**
	 * 获取标题下清单 
	 * @param parent 标题为父级
	 * @return 清单
	 */
	protected Object[] getElementsByCaption(Caption parent) {
		// Returns the caption's direct children, then possibly one extra creator row at the end.
		List<Object> result = new ArrayList<Object>();
		/** 添加子集合清单列表 */
		List<BaseItem> children = parent.getDirectChildren();
		if(!CollectionUtil.isEmpty(children)) {
			result.addAll(children);
		}
		
		/** 如果标题下存在清单,或者空标题，添加额外的清单构造 */
		if(CollectionUtil.isEmpty(children) || children.get(0) instanceof Listing) {
			ListingUnderCaptionGridItemCreator item = new ListingUnderCaptionGridItemCreator((BaseItem)parent.getOwner(), parent, parent.getLevel() + 1); 
			result.add(item);
		}
		return result.toArray();
	}

	/**
	 * 按层次获取对应节点 
	 */
	protected List<Object> getElementsByLevel(BaseItem parent, int level) {
		// A null or empty result from CalcUtil becomes an empty list.
		List<CostItem> items = CalcUtil.getItems((CostItem)parent, level);
		List<Object> elements = new ArrayList<Object>();
		if(!CollectionUtil.isEmpty(items)) {
			elements = CollectionUtil.castUp(items, Object.class);
			if(elements.get(0) instanceof Caption && level > 0) return elements;
		}
		return elements;
	}
	
	/**
	 * 标题按其关联子元素判断，其它项只在工程容器和清单下显示子级 
	 */
	@Override
	public boolean hasChildren(Object element) { 
		// A Caption uses its related-children check rather than its raw child list.
		if(element instanceof Caption) {
			return ((Caption) element).hasRelatedChildren();
		}
		// Non-Caption elements are cast to BaseItem, so every element shown must be one.
		BaseItem bItem = (BaseItem) element;
		if(!bItem.hasChildren()) return false;
		/** 显示每项工程/分部/标题 下，清单项即可 */
		if(!BatchZJUtil.ownerCls.contains(element.getClass()) 
				&& !(element instanceof Listing) 
				&& !(element instanceof Caption) ) return false;
		return true;
	}
}
