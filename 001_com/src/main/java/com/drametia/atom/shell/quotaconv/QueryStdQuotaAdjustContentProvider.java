/*
 * Keeps the grid flat: no row has a parent or children, and the rows come from the inherited
 * getElements.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.shell.ui.grid.ViewContentProvider;

/**
 * 标准换算表格的内容:输入为标准换算项(StdAdjustDataModel)列表,逐项成行,不展开。
 */
public class QueryStdQuotaAdjustContentProvider extends ViewContentProvider {

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}

}
