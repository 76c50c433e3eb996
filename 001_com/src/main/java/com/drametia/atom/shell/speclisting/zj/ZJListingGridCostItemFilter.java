/*
 * Row filter that keeps ownerCls containers, Captions, Listings and Quotas and drops every other
 * row type.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * <pre>
 * 批量编制清单时，只显示工程容器、标题、清单和定额 
 * </pre>
 */
public class ZJListingGridCostItemFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) { 
		// Containers are matched by exact class. The other three types are matched by instanceof,
		// so their subclasses pass too.
		if(!BatchZJUtil.ownerCls.contains(element.getClass()) 
				&& !(element instanceof Caption)
				&& !(element instanceof Listing)
				&& !(element instanceof Quota)) return false;
		return true;
	}
}
