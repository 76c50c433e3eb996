/*
 * Pairs an item stored in its own file with the parent that holds it, so a reader can put the
 * loaded item back in place.
 */
package com.drametia.mole.persistent.project.persist.separate;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

public class WrapperItem {
	private BaseItem separateItem;
	private BaseItem parent;

	public WrapperItem(BaseItem separateItem,BaseItem parent) {
		this.separateItem = separateItem;
		this.parent=parent;
	}
	
	public BaseItem getSeparateItem() {
		
		return separateItem;
	}
	
	public BaseItem getParent() {
		return parent;
	}

}
