/*
 * Flat JFace content for a material grid: a collection input lists its members as rows, and no row
 * expands.
 */
package com.drametia.atom.shell.util.grid;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 指定分组的材料表格内容器：输入为材料的列表（可为null），逐项成行，不展开子项。
 */
public class SpecifyMaterialContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// A null input or a non-Collection gives an empty array, so the table simply shows no
		// rows.
		if (inputElement instanceof Collection<?>) {
			return ((Collection<?>) inputElement).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Children, parent and expansion are all empty, keeping the table flat.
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
