/*
 * Gives the grid tree the rows of a CostDetail. The root's children come first, followed by one
 * GridItemCreator row. Only the root can be expanded, and getParent takes every row, the creator
 * included, back to its owner.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.CostDetail;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;

import java.util.ArrayList;
import java.util.List;

public class CommOtherDetailCostContentProvider extends ViewContentProvider {

	/**
	 * Returns null for a null root or one that is not a CostDetail. Otherwise the list ends with
	 * exactly one GridItemCreator, so an empty detail still shows that single row.
	 */
	@Override
	public Object[] getElements(Object parent) {
		if (parent == null) {
            return null;
        }
		if (!(parent instanceof CostDetail))
			return null;
		List<Object> elements = new ArrayList<Object>();
		// 添加费用行内容
		if (((CostItem)parent).getChildren() != null && !((CostItem)parent).getChildren().isEmpty())
			elements.addAll(((CostItem)parent).getChildren());
		// 添加gridItemCreator内容
		GridItemCreator creator = new GridItemCreator((BaseItem) parent);
		elements.add(creator);
		return elements.toArray();
	}

	/**
	 * The creator row reports the owner it was built with, and any other element is treated as a
	 * BaseItem; lists have no parent.
	 */
	@Override
	public Object getParent(Object element) {
		if (element == null || element instanceof List)
			return null;
		if (element instanceof GridItemCreator) {
			return ((GridItemCreator) element).getOwner();
		} else {
			return ((BaseItem) element).getOwner();
		}
	}

	/**
	 * Only the CostDetail root has children, so every row, the creator included, is a leaf.
	 */
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof CostDetail) {
			return true;
		}
		return false;
	}

}
