/*
 * Flat JFace content for the brand table: a BrandTable input lists its child items as rows, and no
 * row ever has children.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.cost.business.listing.BrandTable;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 品牌信息表的内容器：输入为品牌信息表，其中每条品牌信息成一行。
 */
public class BrandTableContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof BrandTable) {
			List<?> details = ((BrandTable) inputElement).getChildItem();
			// A null child list, or any input other than a BrandTable, gives an empty array.
			return details == null ? new Object[0] : details.toArray();
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Rows are never expanded, matching hasChildren returning false.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}
}
