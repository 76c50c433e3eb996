/*
 * Supplies the rows of a quota grid built on cost items. getElements turns a caption, group
 * listing or step cost into a flat row list in which each listing is replaced by its own children.
 * It usually appends a GridItemCreator as a trailing row for adding a new item. getCostItemCreator
 * picks that creator alone, and getParent maps every row, creators included, back to an owner.
 * Only caption rows report children, so every other row is a leaf.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额表格树形内容提供
 * 单位价下取计算项并附加品目创建器，否则取清单下的子项并附加创建器
 */
public class QuotaGridContentProvider extends ViewContentProvider {

	/**
	 * 获取父节点及追溯的子节点
	 */
	public Object[] getElements(Object parent) {
		if (!(parent instanceof BaseItem)) {
			return new Object[] {};
		}

		if (parent instanceof Caption) {
			return getElementsByCaption((Caption) parent);
		}

		if ((parent instanceof GrpListing) || (parent instanceof StepCost)) {
			BaseItem owner = (BaseItem) parent;
			// For a unit-cost owner the level-0 items are listed as they are, and the trailing
			// creator is bound to the owner with Caption.class rather than to a listing.
			if (CostItemUtil.isUnitCost(owner)) {
				List<Object> items = CollectionUtil.castUp(CalcUtil.getItems((CostItem)parent, 0)
						,Object.class);
				items.add(new GridItemCreator(owner, Caption.class));
				return items.toArray();
			}

			// Otherwise the first level-1 item decides the shape: captions are returned without a
			// creator, listings are flattened, and any other first item gives an empty array.
			List<CostItem> items = CalcUtil.getItems((CostItem)parent, 1);
			if (CollectionUtil.isEmpty(items)) {
				return new Object[] {};
			}

			if (items.get(0) instanceof Caption) {
				return items.toArray();
			}

			// Example: items [L1 with q1, q2; L2 with q3] give rows q1, q2, q3 and then a creator
			// bound to L2. A non-listing item mixed in adds no rows, but if it is last the creator
			// is still bound to it.
			if (items.get(0) instanceof Listing) {
				List<Object> result = new ArrayList<>();
				for (CostItem costItem : items) {
					if (costItem instanceof Listing) {
						List<BaseItem> children = costItem.getChildren();
						if (!CollectionUtil.isEmpty(children)) {
							result.addAll(children);
						}
					}
				}
				result.add(
						new GridItemCreator(items.get(items.size() - 1)));

				return result.toArray();
			}
		}

		return new Object[] {};
	}

	/**
	 * 获取品目节点下的子节点
	 * 
	 * @param parent
	 * @return
	 */
	private Object[] getElementsByCaption(Caption parent) {
		Object[] result = null;
		try {
			result = getQuotaAndCreators(parent);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取品目下的子项及新增项创建器
	 *
	 * @param parent 品目
	 * @return
	 * @throws IllegalAccessException
	 */
	private Object[] getQuotaAndCreators(
			Caption parent) throws IllegalAccessException {
		List<Object> result = new ArrayList<>();

		//品目下的直接子项，清单则取其子项
		List<BaseItem> directChildren = parent.getDirectChildren();
		if (CollectionUtil.isEmpty(directChildren)) {
			return result.toArray();
		}

		// Example: direct children [L1 with q1; q2; L2 with no children] give q1, q2 and then a
		// creator for L2, because L2 is last; an empty listing adds no rows.
		for (BaseItem baseItem : directChildren) {
			if (baseItem instanceof Listing) {
				if (baseItem.hasChildren())	{
					result.addAll(baseItem.getChildren());
				}
			} else {
				result.add(baseItem);
			}
		}

		if (!CollectionUtil.isEmpty(directChildren)) {
			// The creator is added only when the last direct child is a listing, so [L1, q2] gives
			// rows but no creator.
			Object data = directChildren.get(directChildren.size() - 1);
			if (data instanceof Listing) {
				result.add(
						new GridItemCreator((Listing)data));
			}
		}

		return result.toArray();
	}

	/**
	 * Returns the creator that getElements would append for the same parent, or null when there is
	 * none. Unlike getElements, the group or step case here returns a creator only when the last
	 * level-1 item is a listing.
	 */
	public GridItemCreator getCostItemCreator(BaseItem parent) {
		if ((parent instanceof GrpListing) || (parent instanceof StepCost)) {
			CostItem owner = (CostItem)parent;
			if (CostItemUtil.isUnitCost(parent)) {
				return new GridItemCreator(owner, Caption.class);
			}

			List<CostItem> children = CalcUtil.getItems(owner, 1);
			if (CollectionUtil.isEmpty(children)) {
				return null;
			}

			CostItem costItem = children.get(children.size() - 1);
			if (costItem instanceof Listing) {
				return new GridItemCreator(costItem);
			}
		}
		else if (parent instanceof Caption) {
			List<BaseItem> directChildren = ((Caption)parent).getDirectChildren();
			if (CollectionUtil.isEmpty(directChildren)) {
				return null;
			}
			BaseItem owner = directChildren.get(directChildren.size() - 1);
			if (owner instanceof Listing) {
				return new GridItemCreator(owner);
			}
		}

		return null;
	}

	public Object getParent(Object element) {
		if ((element == null) || (element instanceof List)) {
			return null;
		}

		if ((element instanceof GridItemCreator)) {
			return ((GridItemCreator)element).getOwner();
		}

		if (!(element instanceof BaseItem)) {
			return null;
		}

		return CostItemUtil.getLogicOwner((BaseItem)element);
	}

	@Override
	public boolean hasChildren(Object element) {
		// Only captions can expand, so every other row, listings included, is shown as a leaf.
		return element instanceof Caption;
	}
}
