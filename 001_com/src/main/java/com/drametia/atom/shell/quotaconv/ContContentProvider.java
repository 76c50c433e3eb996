/*
 * Supplies a flat list for the content grid: a Quota input yields its Content children, any other
 * input goes to the inherited provider, and no row ever expands.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;

/**
 * 定额含量表格的内容:输入为定额时其下的含量行逐行显示(平表,不展开)。
 */
public class ContContentProvider extends ViewContentProvider {

	@Override
	public Object[] getElements(Object parent) {
		if (parent instanceof Quota) {
			return ((Quota) parent).getChildrenByClass(Content.class).toArray();
		}
		return super.getElements(parent);
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}

}
