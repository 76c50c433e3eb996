/*
 * Tree node for the apply-adjustments view that wraps a project item, copying its name and code,
 * and holds its own child nodes; child nodes that are tree models take this node as owner.
 * Child-by-class queries go to the wrapped item and return null when none is set.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;

import java.util.ArrayList;
import java.util.List;

public class ApplyAdjTreeModel extends CostItem {
	private boolean showCode = false;		
	
	private BaseItem baseItem;
	
	public void add(BaseItem subItem) {
		if(items == null) {
			items = new ArrayList<BaseItem>();
		}
		if(subItem instanceof ApplyAdjTreeModel) {
			subItem.setOwner(this);
		}	
		items.add(subItem);		
	}
	
	public <T> List<T> getChildrenByClass(Class<T> type) {
		if(baseItem == null) {
			return null;
		}
		return baseItem.getChildrenByClass(type);
	}
	
	public void setOwner(IBaseItem anOwner) {
		super.setOwner(anOwner);
	}
	
	public BaseItem getBaseItem() {
		return baseItem;
	}

	public void setBaseItem(BaseItem baseItem) {
		this.baseItem = baseItem;
	}

	public boolean isShowCode() {
		return showCode;
	}
	public void setShowCode(boolean showCode) {
		this.showCode = showCode;
	}
	
}
