/*
 * Lets a JFace tree viewer show TreeNode objects, reading children and parents straight from the
 * nodes. Top-level elements come from a collection, an array, or a single root node.
 */
package com.drametia.basic.ui.treenode;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * 以 {@link TreeNode} 为元素的树内容：输入为树节点的集合（或数组、或一个节点，此时显示其子节点）。
 */
@SuppressWarnings("rawtypes")
public class TreeNodeContentProvider implements ITreeContentProvider {

	private static final Object[] EMPTY = new Object[0];

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection) {
			// A collection is copied into a new array, while an array input is returned as is.
			return ((Collection) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		if (inputElement instanceof TreeNode) {
			// A single TreeNode input is not shown itself; its children form the top level.
			return getChildren(inputElement);
		}
		return EMPTY;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// A non-TreeNode element and a node whose child list is null both give an empty array.
		if (parentElement instanceof TreeNode && ((TreeNode) parentElement).getChildren() != null) {
			return ((TreeNode) parentElement).getChildren().toArray();
		}
		return EMPTY;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof TreeNode) {
			return ((TreeNode) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Goes through hasChild, so a null child list and an empty one both show no expander.
		return element instanceof TreeNode && ((TreeNode) element).hasChild();
	}
}
