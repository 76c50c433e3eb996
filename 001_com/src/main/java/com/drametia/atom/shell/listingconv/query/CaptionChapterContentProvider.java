/*
 * Supplies chapter tree content by asking the listing chapter helper for each node's children,
 * leaving all other behaviour to the base chapter provider.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.shell.speclisting.QueryChapterHelper;
import com.drametia.basic.ui.grid.contentprovider.ChapterContentProvider;
import com.drametia.basic.ui.treenode.TreeNode;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

public class CaptionChapterContentProvider extends ChapterContentProvider {
	public CaptionChapterContentProvider(TreeViewer treeViewer) {
		super(treeViewer);
	}
	
	/**
	 * Children come straight from the helper's chapter data for the given node, with no depth
	 * check here.
	 */
	public List<TreeNode> getChildren(TreeNode root) {
		return QueryChapterHelper.getListingChapterTreeData(root);
	}
}
