/*
 * Supplies rows for the detail tree: a list input becomes the top-level rows, a single cost item
 * becomes one row, and any other input gives null.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;

import java.util.List;

public class SLJADetailContentProvider extends ProjectContentProvider {
	@Override
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof List) {
			List<?> list = (List<?>) inputElement;
			return list.toArray();
		} else if(inputElement instanceof CostItem) {
	        return new Object[]{inputElement};
	    }
	    return null;
	}
	
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof SubProject) {
			return true;
		}
		return false;
	}
}
