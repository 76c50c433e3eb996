/*
 * Supplies a JFace tree viewer whose input is a List of top-level rows and whose nested rows are
 * TreeNode objects. Parents, children and child presence are all read from TreeNode links.
 */
package com.drametia.atom.shell.util.grid.flatgrid;

import com.drametia.basic.ui.treenode.TreeNode;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * <p>Title: FlatContentProvider.java</p>
 * <p>Description: 对于ListTree结构的ContentProvider</p>
 */
public class FlatContentProvider implements ITreeContentProvider {

	public FlatContentProvider() {
	}

	/**
	 * 返回某个对象的子节点数据
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement == null) {
			return null;
		}
		
		// A List argument is returned as an array, so a List can also serve as a set of children.
		if (parentElement instanceof List<?>) {
			List<?> list = (List<?>) parentElement;
			return list.toArray();
		}
	
		//2 TreeNode，有children的情况
		if (parentElement instanceof TreeNode) {
			TreeNode treeNode = (TreeNode) parentElement;
			// A node whose children list was never created returns null rather than an empty
			// array.
			return treeNode.getChildren()!=null?treeNode.getChildren().toArray():null;
		}
		return null;
	}
	
	

	@Override
	public Object getParent(Object element) {
		// Only TreeNode elements report a parent, so top-level rows taken from the input List
		// report none.
		if (element != null && (element instanceof TreeNode)) {
			TreeNode treeNode = (TreeNode) element;
			return treeNode.getParent();
		}
		return null;
	}

	/**
	 * 判断子节点数量
	 */
	@Override
	public boolean hasChildren(Object element) {
		// An empty but non-null children list counts as having no children, so no expand arrow is
		// shown.
		if (element != null && (element instanceof TreeNode)) {
			TreeNode treeNode = (TreeNode) element;
			if(treeNode.getChildren()!=null && treeNode.getChildren().size()>0){
				return true;
			}
		}
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Any input other than a List yields null.
		if (inputElement instanceof List<?>) {
			List<?> list = (List<?>) inputElement;
			return list.toArray();
		}
		return null;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
