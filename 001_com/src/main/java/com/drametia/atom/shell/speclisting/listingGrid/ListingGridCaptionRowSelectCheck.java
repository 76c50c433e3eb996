/*
 * Allows row selection only for a live grid item whose data is a Caption; null or disposed items
 * and any other data give false.
 */
package com.drametia.atom.shell.speclisting.listingGrid;

import com.drametia.atom.cost.business.project.Caption;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridRowSelectCheck;

/**
 * 用于 控制项类型的分部格中，设置行可选择状态。
 */
public class ListingGridCaptionRowSelectCheck extends DefaultGridRowSelectCheck {
	
	public ListingGridCaptionRowSelectCheck(){
	}

	public boolean canRowSelect(GridItem gridItem) {
		if (gridItem == null || gridItem.isDisposed())
			return false;
		Object data = gridItem.getData();
		if(data instanceof Caption){
			return true;
		}
		return false;
	}

}
