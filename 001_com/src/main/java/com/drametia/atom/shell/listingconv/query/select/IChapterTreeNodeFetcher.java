/*
 * Supplies the child chapter nodes of a given tree node, which ChapterContentProvider requests
 * level by level.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.basic.ui.treenode.TreeNode;

import java.util.List;

public interface IChapterTreeNodeFetcher {
	public List<TreeNode> getChapterTreeNodes(TreeNode parent);
}
