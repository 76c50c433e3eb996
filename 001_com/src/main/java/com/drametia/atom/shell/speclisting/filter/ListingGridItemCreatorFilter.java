/*
 * Viewer filter that hides or shows IBaseItemCreator rows according to a single flag, passing
 * every other row.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.cost.business.util.IBaseItemCreator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * 清单表格的空白行过滤：空白行（新增项的占位行 {@link IBaseItemCreator}）是否显示，
 * 对应过滤对话框的“显示空白行”。其他行都保留。
 */
public class ListingGridItemCreatorFilter extends ViewerFilter {

	/** true：显示空白行；false：隐藏空白行 */
	private boolean filterItemCreator = true;

	public void setFilterItemCreator(boolean filterItemCreator) {
		this.filterItemCreator = filterItemCreator;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof IBaseItemCreator) {
			return filterItemCreator;
		}
		// Rows of any other type always pass, whatever the flag.
		return true;
	}
}
