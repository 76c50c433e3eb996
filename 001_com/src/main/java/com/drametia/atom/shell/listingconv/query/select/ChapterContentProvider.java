/*
 * Supplies tree content for chapter nodes and fills in children from an IChapterTreeNodeFetcher
 * one level ahead. getElements loads the children of the top-level nodes, and getChildren loads
 * the grandchildren before returning a node's children. As a result, hasChildren answers from data
 * that was already fetched.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class ChapterContentProvider extends CommonContentProvider {

	private List<TreeNode> initData = null;
	private IChapterTreeNodeFetcher chapterTreeNodeFetcher;

	public ChapterContentProvider(IChapterTreeNodeFetcher chapterTreeNodeFetcher) {
		this.chapterTreeNodeFetcher = chapterTreeNodeFetcher;
	}

	@Override
	public Object[] getElements(Object input) {
		// The input must be a List of TreeNode; the cast is unchecked.
		initData = (List<TreeNode>) input;
		fillSubData(initData);
		return super.getElements(input);
	}

	private void fillSubData(List<TreeNode> treeNodes) {
		if (CollectionUtil.isEmpty(treeNodes))
			return;
		for (TreeNode node : treeNodes) {
			node.setChildren(chapterTreeNodeFetcher.getChapterTreeNodes(node));
		}
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (!(parentElement instanceof TreeNode)) {
			return null;
		}
		TreeNode node = (TreeNode) parentElement;
		List<TreeNode> children = node.getChildren();
		// Each returned child has its own children fetched now, one level ahead. An empty or null
		// list gives null rather than an empty array.
		fillSubData(children);
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}
		return children.toArray(new TreeNode[0]);
	}

	public boolean hasChildren(Object element) {
		if (element instanceof TreeNode) {
			return ((TreeNode) element).hasChild();
		}
		return false;
	}

}
