/*
 * Default JFace tree content for grids. Top-level elements and children follow the same rules:
 * collections and arrays list their members, a BaseItem lists its children, anything else yields
 * nothing. Parent and hasChildren defer to IBaseItem where they can; subclasses override
 * getElements for special inputs.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 表格树的默认内容器：集合或数组的输入逐项成行，造价项的子项为其子节点。子类按需改写。
 */
public class ViewContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object parent) {
		// A null input gives an empty array rather than an exception.
		if (parent == null) {
			return new Object[0];
		}
		if (parent instanceof Collection<?>) {
			return ((Collection<?>) parent).toArray();
		}
		if (parent instanceof Object[]) {
			// The array is returned as it is, not copied.
			return (Object[]) parent;
		}
		if (parent instanceof BaseItem) {
			List<BaseItem> children = ((BaseItem) parent).getChildren();
			return children == null ? new Object[0] : children.toArray();
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Children reuse the element rules, so a nested collection or BaseItem expands the same
		// way as a top-level input.
		return getElements(parentElement);
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IBaseItem) {
			return ((IBaseItem) element).getOwner();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Collections report children when non-empty, so they stay consistent with getChildren;
		// arrays and other objects report none.
		if (element instanceof IBaseItem) {
			return ((IBaseItem) element).hasChildren();
		}
		if (element instanceof Collection<?>) {
			return !((Collection<?>) element).isEmpty();
		}
		return false;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}
}
