/*
 * Tree content for the quota detail grid: a Quota input yields its Content children, and any other
 * input takes the inherited ViewContentProvider rules.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;

/**
 * 定额明细（人材机含量）表格的内容：输入为定额时取其下的含量行，其余按默认内容器。
 */
public class ContentDetailProvider extends ViewContentProvider {

	@Override
	public Object[] getElements(Object parent) {
		if (parent instanceof Quota) {
			// Only children of class Content are taken, so other child types under the quota do
			// not appear.
			return ((Quota) parent).getChildrenByClass(Content.class).toArray();
		}
		return super.getElements(parent);
	}
}
