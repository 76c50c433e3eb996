/*
 * Supplies the rows of the listing tree grid and links each row back to its parent. getElements
 * passes collections and arrays through unchanged. For a cost item inside a Project, it returns
 * that item's children followed by a trailing creator object, which getCostItemCreator builds
 * according to the parent's type. Captions and level-based groups can leave out that creator row.
 * getParent maps each row, creator rows included, back to its owner, and hasChildren lets only
 * Listing and Caption rows expand.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListingGridContentProvider extends ViewContentProvider {

	@Override
	public Object[] getElements(Object parent) {
		// A List is also a Collection, so this test covers both, and the result is a fresh array
		// of the collection's elements.
		if (parent instanceof List<?> || parent instanceof Collection)
			return ((Collection<?>) parent).toArray();
		else if (parent instanceof Object[]) {
			return (Object[]) parent;
		} else if (!(parent instanceof BaseItem)) {
			return new Object[0];
		}

		BaseItem bItem = (BaseItem) parent;
		// Items whose root is not a Project get no rows, whatever their type, because this check
		// runs before the type dispatch below.
		if (!(bItem.getRoot() instanceof Project)) {
			return new Object[0];
		}
		else if (parent instanceof Caption) {
			return getElementsByCaption((Caption) parent);
		} else if (parent instanceof GrpListing || parent instanceof StepCost) {
			// Unit-cost groups ask for level-0 items and all other groups ask for level 1; the
			// level also decides below whether caption children suppress the creator row.
			if (CostItemUtil.isUnitCost((BaseItem) parent)) {
				List<Object> elements = getElementsByLevel((BaseItem) parent, 0);
				return elements.toArray();
			} else {
				List<Object> elements = getElementsByLevel((BaseItem) parent, 1);
				return elements.toArray();
			}
		}
		else if (parent instanceof BaseItem) {
			List<Object> elements = new ArrayList<Object>();
			List<BaseItem> children = ((BaseItem) parent).getChildren();
			if (!CollectionUtil.isEmpty(children)) {
				elements.addAll(children);
			}
			Object costItemCreator = getCostItemCreator((BaseItem) parent);
			if (costItemCreator != null)
				elements.add(costItemCreator);
			return elements.toArray();
		} else {
			return new Object[0];
		}
	}

	/**
	 * The creator row is added only when the caption has no direct children or its first child is
	 * a Listing, so a caption holding sub-captions ends without one. The creator sits one level
	 * deeper than the caption, for example level 3 under a level-2 caption.
	 */
	protected Object[] getElementsByCaption(Caption parent) {
		List<Object> result = new ArrayList<Object>();
		List<BaseItem> children = parent.getDirectChildren();
		if (!CollectionUtil.isEmpty(children)) {
			result.addAll(children);
		}
		if (CollectionUtil.isEmpty(children) || children.get(0) instanceof Listing) {
			result.add(new ListingUnderCaptionGridItemCreator((BaseItem) parent.getOwner(), parent,
					parent.getLevel() + 1));
		}
		return result.toArray();
	}

	protected List<Object> getElementsByLevel(BaseItem parent, int level) {
		List<CostItem> items = CalcUtil.getItems((CostItem) parent, level);
		List<Object> elements = new ArrayList<Object>();
		if (!CollectionUtil.isEmpty(items)) {
			elements = CollectionUtil.castUp(items, Object.class);
			// This applies only when level > 0, so a unit-cost group (level 0) still gets a
			// creator row even when its first item is a Caption. Only the first item is checked.
			if (elements.get(0) instanceof Caption && level > 0) {
				return elements;// 子项为目录时不追加新建行
			}
		}
		Object costItemCreator = getCostItemCreator(parent);
		if (costItemCreator != null){

			elements.add(costItemCreator);
		}

		return elements;
	}

	public Object getCostItemCreator(BaseItem parent) {// 生成表格末尾用于新建子项的行
		// A unit-cost group's creator is bound to Caption.class, so new rows there are captions;
		// other groups and plain items get a creator for the parent itself.
		if (parent instanceof GrpListing || parent instanceof StepCost) {
			CostItem owner = (CostItem) parent;
			if (CostItemUtil.isUnitCost(parent)) {
				return new GridItemCreator(owner, Caption.class);
			} else {
				return new GridItemCreator(parent);
			}
		}

		else if (parent instanceof Caption) {
			Caption caption = (Caption) parent;
			return new ListingUnderCaptionGridItemCreator((BaseItem) parent.getOwner(), caption, caption.getLevel() + 1);
		}
		return new GridItemCreator(parent);
	}

	@Override
	public Object getParent(Object element) {
		if (element == null || element instanceof List)
			return null;
		// Creator rows are not BaseItems, so their owner is returned to place them under the row
		// that produced them.
		if (element instanceof GridItemCreator) {
			return ((GridItemCreator) element).getOwner();
		}
		if (!(element instanceof BaseItem) ) {
			return null;
		}
		// Items report their logical owner rather than a raw parent field, which keeps getParent
		// consistent with the grouping getElements uses.
		return CostItemUtil.getLogicOwner((BaseItem) element);
	}

	@Override
	public boolean hasChildren(Object element) {
		// Only listings and captions are shown as expandable; any other element, including a
		// Project, reports no children.
		if (element instanceof Listing || element instanceof Caption) {
			return true;
		}
		return false;
	}
	}
