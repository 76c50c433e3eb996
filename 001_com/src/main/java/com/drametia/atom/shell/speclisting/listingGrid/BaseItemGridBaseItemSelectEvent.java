/*
 * Keeps a grid row's selection in step with the BaseItem bound to it: selecting marks the item and
 * sets the check property in one column, and the selected state is read back from the item. Rows
 * holding other data use the inherited behaviour.
 */
package com.drametia.atom.shell.speclisting.listingGrid;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridItemDataSelectEvent;

public class BaseItemGridBaseItemSelectEvent extends DefaultGridItemDataSelectEvent{
	
	private int checkColumnIndex;

	public BaseItemGridBaseItemSelectEvent(int checkColumnIndex) {
		// A negative index is clamped to 0, so the check property is written to a non-negative
		// column.
		if(checkColumnIndex < 0){
			checkColumnIndex = 0;
		}
		this.checkColumnIndex = checkColumnIndex;
	}
	
	public void selectRow(GridItem item, boolean select) {
		Object data = item.getData();
		if(data instanceof BaseItem){
			((BaseItem) data).setSelected(select);
			item.setCheckedProperty(checkColumnIndex, select);
		}else{
			super.selectRow(item, select);
		}
	}
	
	public boolean isRowSelect(GridItem item) {			
		if(item == null){
			return false; 
		}
		Object data = item.getData();
		if(data instanceof BaseItem){
			return ((BaseItem) data).isSelected();
		}
		return super.isRowSelect(item);
	}
	
}
