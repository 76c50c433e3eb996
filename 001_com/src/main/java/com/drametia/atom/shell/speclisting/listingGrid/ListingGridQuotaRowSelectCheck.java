/*
 * Allows row selection only for a live grid item whose data is a Quota; null or disposed items and
 * any other data give false.
 */
package com.drametia.atom.shell.speclisting.listingGrid;

import com.drametia.atom.cost.business.listing.Quota;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridRowSelectCheck;

/**
 * 用于 定额层的分部格中，设置行可选择状态。
 */
public class ListingGridQuotaRowSelectCheck extends DefaultGridRowSelectCheck {
	
	public ListingGridQuotaRowSelectCheck(){
	}

	public boolean canRowSelect(GridItem gridItem) {
		if (gridItem == null || gridItem.isDisposed())
			return false;
		Object data = gridItem.getData();
		if(data instanceof Quota){
			return true;
		}
		return false;
	}

}
