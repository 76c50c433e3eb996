/*
 * Shows chapter trees whose rows are TreeNode objects: getChildren(Object) and hasChildren send
 * TreeNode rows through the typed getChildren(TreeNode) hook, which returns the node's own child
 * list. Any other row falls back to the reflective lookup in CommonContentProvider.
 */
package com.drametia.basic.ui.grid.contentprovider;

import com.drametia.basic.ui.treenode.TreeNode;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * 章节树内容提供器：行是章节树节点（{@link TreeNode}），子节点由 {@link #getChildren(TreeNode)} 给出，
 * 子类可改为按需查询。
 */
public class ChapterContentProvider extends CommonContentProvider {

	protected TreeViewer treeViewer;

	public ChapterContentProvider(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	/**
	 * @return 章节节点的子节点
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<TreeNode> getChildren(TreeNode root) {
		return root.getChildren();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof TreeNode) {
			List<TreeNode> children = getChildren((TreeNode) parentElement);
			// A null child list becomes an empty array, so the viewer never receives null for a
			// chapter node.
			return children == null ? new Object[0] : children.toArray();
		}
		return super.getChildren(parentElement);
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof TreeNode) {
			List<TreeNode> children = getChildren((TreeNode) element);
			return children != null && !children.isEmpty();
		}
		return super.hasChildren(element);
	}
}
