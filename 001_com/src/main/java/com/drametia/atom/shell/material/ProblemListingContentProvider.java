/*
 * Feeds the tree grid three levels: a listing's children are its quota nodes and a quota's
 * children are its content nodes; anything else goes to the base provider.
 */
package com.drametia.atom.shell.material;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

public class ProblemListingContentProvider  extends CommonContentProvider{
	
	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof ProblemListing){
			ProblemListing pListing = (ProblemListing)parentElement;
			return pListing.getQuotas().toArray(new ProblemQuota[]{});
		}else if(parentElement instanceof ProblemQuota){
			ProblemQuota pQuota = (ProblemQuota)parentElement;
			return pQuota.getContents().toArray(new ProblemContent[]{});
		}
		return super.getChildren(parentElement);
	}

	/**
	 * Reports children for every listing and quota node even when their lists are empty, and none
	 * for content rows.
	 */
	public boolean hasChildren(Object element) {
		if((element instanceof ProblemListing)
				|| (element instanceof ProblemQuota)){
			return true;
		}
		return false;
	}
	
	
	@Override
	public Object[] getElements(Object input) {
		return super.getElements(input);
	}
}
