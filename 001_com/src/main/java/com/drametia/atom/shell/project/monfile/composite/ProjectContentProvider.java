/*
 * Provides tree content for a project picker: a List input gives the root items, SubProject nodes
 * expand into their children, and only a UnitProject reports a parent, its owner.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 树形下拉列表设置
 * 
 */
class ProjectContentProvider implements IStructuredContentProvider,
		ITreeContentProvider {

	public Object[] getElements(Object element) {
		if (element instanceof List) {
			List<CostItem> lstCostItems = (List<CostItem>) element;
			return lstCostItems.toArray();
		}
		// Any input that is not a List gives an empty tree.
		return new CostItem[0];
	}

	public Object getParent(Object element) {
		if (element instanceof UnitProject) {
			UnitProject unitProject = (UnitProject) element;
			return unitProject.getOwner();
		} else {
			// Parents are known only for UnitProject; every other element reports none.
			return null;
		}
	}

	public Object[] getChildren(Object element) {
		if (element instanceof SubProject) {
			SubProject subProject = (SubProject) element;
			return subProject.getChildren() == null ? null : subProject
					.getChildren().toArray();
		} else {
			// Only SubProject elements have children; every other element is a leaf.
			return new Object[0];
		}
	}

	public boolean hasChildren(Object element) {
		if (element instanceof SubProject) {
			SubProject subProject = (SubProject) element;
			// Delegates to SubProject.hasChildren instead of counting getChildren.
			return subProject.hasChildren();
		} else {
			return false;
		}
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
