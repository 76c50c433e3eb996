/*
 * Turns a collection of survey listings into flat grid rows and appends one creator row for
 * SLKCListing; no row expands.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 水利勘测清单表格的内容:输入为工程的清单列表,逐项成行,末尾加一行新建行(GridItemCreator),
 * 在新建行上录入名称或内容即新增一条清单。
 */
public class SLKCListingContentProvider extends ViewContentProvider {

	@Override
	public Object[] getElements(Object parent) {
		if (!(parent instanceof Collection<?>)) {
			return new Object[0];
		}
		// The input is copied, so adding the creator row never changes the caller's collection; an
		// input that is not a collection gives no rows, not even the creator row.
		List<Object> elements = new ArrayList<Object>((Collection<?>) parent);
		elements.add(new GridItemCreator(null, SLKCListing.class));
		return elements.toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}

}
