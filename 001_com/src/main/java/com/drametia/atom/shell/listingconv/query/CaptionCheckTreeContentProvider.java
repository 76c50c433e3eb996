/*
 * Feeds a check tree whose top nodes take their children from the listing chapter data in
 * QueryChapterHelper. getLevel caps the depth: a node at level two or deeper reports no children,
 * so only one level is shown below a parentless node. When the input is a collection, each node's
 * children are filled in eagerly before the nodes are returned, while getChildren and hasChildren
 * look the data up again on each call.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.shell.speclisting.QueryChapterHelper;
import com.drametia.atom.shell.ui.checkTree.CheckTreeContentProvider;
import com.drametia.basic.ui.treenode.TreeNode;

import java.util.Collection;
import java.util.List;

public class CaptionCheckTreeContentProvider extends CheckTreeContentProvider {
	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection<?>) {
			// Any collection input is treated as a list of tree nodes; the cast is unchecked.
			List<TreeNode> nodes = (List<TreeNode>) inputElement;
			for (TreeNode datafieldTreeNode : nodes) {
				datafieldTreeNode.setChildren(setNodeChildren(datafieldTreeNode));
			}
			return nodes.toArray();
		} else if (inputElement instanceof TreeNode) {
			return getChildren(inputElement);
		} else if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		} else {
			return new Object[0];
		}
	}

	/**
	 * Counts the node itself and each ancestor, so a parentless node is level 1 and its child is
	 * level 2.
	 */
	private int getLevel(TreeNode node) {
		int level = 0;
		while (node != null) {
			level++;
			node = node.getParent();
		}
		return level;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (!(parentElement instanceof TreeNode)) {
			return new Object[0];
		}

		TreeNode datafieldTreeNode = (TreeNode) parentElement;
		if (getLevel(datafieldTreeNode) >= 2) {
			return new Object[0];
		}

		List<TreeNode> children = QueryChapterHelper.getListingChapterTreeData(datafieldTreeNode);
		return children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return super.getParent(element);
	}


	public List<TreeNode> setNodeChildren(TreeNode node) {
		return QueryChapterHelper.getListingChapterTreeData(node);
	}
	
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof TreeNode) {
			TreeNode datafieldTreeNode = (TreeNode) element;
			if (getLevel(datafieldTreeNode) >= 2) {
				return false;
			}

			List<TreeNode> children = QueryChapterHelper.getListingChapterTreeData(datafieldTreeNode);
			// A null or empty chapter list means the node shows no expand arrow.
			return children != null && !children.isEmpty();
		}

		return super.hasChildren(element);
	}
}
