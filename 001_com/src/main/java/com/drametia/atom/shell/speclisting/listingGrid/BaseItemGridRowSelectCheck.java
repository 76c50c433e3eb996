/*
 * Decides whether a grid row may be selected: null or disposed rows never can; a delegate set
 * through setExeCheck decides alone when present, otherwise only rows bound to a BaseItem qualify.
 */
package com.drametia.atom.shell.speclisting.listingGrid;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridRowSelectCheck;
import org.eclipse.nebula.widgets.grid.intf.IGridRowSelectCheck;

/**
 * 用于 控制项类型的控制项格中，设置行可选择状态。
 */
public class BaseItemGridRowSelectCheck extends DefaultGridRowSelectCheck {
	
	private IGridRowSelectCheck executeCheck;
	
	public void setExeCheck(IGridRowSelectCheck check){
		this.executeCheck = check;		
	}

	public boolean canRowSelect(GridItem gridItem) {
		if (gridItem == null || gridItem.isDisposed())
			return false;

		if (executeCheck != null) {
			return executeCheck.canRowSelect(gridItem);
		}
		Object data = gridItem.getData();
		if(data instanceof BaseItem){
			return true;
		}
		return false;
	}

}
