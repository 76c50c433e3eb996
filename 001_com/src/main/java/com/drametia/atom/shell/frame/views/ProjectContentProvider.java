/*
 * JFace tree content provider for a project's cost items, whose tree shape depends on isUnit.
 * Outside unit mode, children are shown as stored except that spec listings are leaves. In unit
 * mode, unit projects skip a level, group listings and step costs show CalcUtil.getItems, and
 * captions are leaves. Parents come from getOwner.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ProjectContentProvider implements IStructuredContentProvider, ITreeContentProvider {
	private Project project;

	public ProjectContentProvider() {
	}

	/**
	 * When the input project's first child is itself a Project, that child sets the mode;
	 * non-Project input leaves the stored project as it was.
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		if (newInput instanceof Project) {
			BaseItem item = ((Project) newInput).getItem(0);
			if (item instanceof Project) {
				project = (Project) item;
			} else {
				project = (Project) newInput;
			}
		}
	}

	public void dispose() {
	}

	public Object[] getElements(Object parent) {
		if (parent instanceof CostItem) {
			return getChildren(parent);
		}
		return null;
	}

	public Object getParent(Object child) {
		if (child instanceof CostItem) {
			return ((CostItem) child).getOwner();
		}
		return null;
	}

	public Object[] getChildren(Object parent) {
		if (!(parent instanceof CostItem)) {
			// A non-CostItem gives an empty array, but a CostItem without children gives null.
			return new Object[0];
		}
		CostItem costItem = (CostItem) parent;
		List<BaseItem> children = costItem.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}
		if (!isUnit(costItem)) {
			// 分部
			if (costItem instanceof SpecListing) {
				return new Object[0];
			}
			return children.toArray();
		} else {
			if (costItem instanceof UnitProject) {
				// The first child is skipped: for UnitProject → X → [a, b], the tree shows a and b
				// directly under the unit project.
				List<BaseItem> grandson = children.get(0).getChildren();
				return grandson == null ? null : grandson.toArray();
			} else if (costItem instanceof GrpListing || costItem instanceof StepCost) {
				List<CostItem> items = CalcUtil.getItems(costItem, 0);
				return items == null ? null : items.toArray();
			}else if(costItem instanceof Caption){
				return new Object[0];
			}
		}
		return children.toArray();
	}

	public boolean hasChildren(Object parent) {
		if (!(parent instanceof CostItem)) {
			return false;
		}
		CostItem item = (CostItem) parent;
		// Matches getChildren for the leaf cases: unit-mode captions and non-unit spec listings
		// report false, and others ask the item itself.
		if(isUnit(item) && item instanceof Caption){
			return false;
		}
		if(isUnit(item) ||!(parent instanceof SpecListing)){
			return item.hasChildren();
		}
		return false;
	}

	/**
	 * Once an input project is stored, its flag decides the mode for every element; before that,
	 * each element is checked alone.
	 */
	private boolean isUnit(CostItem element) {
		if (project != null) {
			return project.isUnitCost();
		}
		return CostItemUtil.isUnitCost(element);
	}
}
