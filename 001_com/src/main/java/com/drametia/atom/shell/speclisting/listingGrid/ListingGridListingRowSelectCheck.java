/*
 * Allows row selection only for a live grid item whose data is a Listing; null or disposed items
 * and any other data give false.
 */
package com.drametia.atom.shell.speclisting.listingGrid;

import com.drametia.atom.cost.business.listing.Listing;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridRowSelectCheck;

/**
 * 用于 项目清单层的分部格中，设置行可选择状态。
 */
public class ListingGridListingRowSelectCheck extends DefaultGridRowSelectCheck {
	
	public ListingGridListingRowSelectCheck(){
	}

	public boolean canRowSelect(GridItem gridItem) {
		if (gridItem == null || gridItem.isDisposed())
			return false;
		Object data = gridItem.getData();
		if(data instanceof Listing){
			return true;
		}
		return false;
	}

}
