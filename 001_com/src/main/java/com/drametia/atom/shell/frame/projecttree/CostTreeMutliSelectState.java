/*
 * Keeps the anchor item of a multi-selection in an SWT tree, along with where the multi-select
 * came from. The constructor takes the data of the first selected row if it is a CostItem, and
 * refreshSelectState retries while no anchor is set. getFirstSelItem keeps the anchor while it
 * stays selected, otherwise moving it to the first selected row.
 */
package com.drametia.atom.shell.frame.projecttree;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class CostTreeMutliSelectState {
	private CostItem preSelItem;
	private Tree tree;

	public enum MultySelectSrc {
		KEYBOARD, FUNC
	}

	private MultySelectSrc src;

	public MultySelectSrc getSrc() {
		return src;
	}

	public CostTreeMutliSelectState(Tree tree, MultySelectSrc src) {
		this.tree = tree;
		fetchFirstSelectItem(tree);
		this.src = src;
	}

	private void fetchFirstSelectItem(Tree tree) {
		if (tree == null) {
			return;
		}
		TreeItem[] selItems = tree.getSelection();
		if (CollectionUtil.isEmpty(selItems)) {
			return;
		}
		Object data = selItems[0].getData();
		if (data instanceof CostItem) {
			preSelItem = (CostItem) data;
		}
	}

	public void refreshSelectState() {
		// 如果选中首项为空
		// 则自动选中首项
		if (preSelItem == null) {
			fetchFirstSelectItem(tree);
		}
	}

	public CostItem getFirstSelItem() {
		TreeItem[] treeItems = tree.getSelection();
		if (CollectionUtil.isEmpty(treeItems)) {
			// With nothing selected, the last anchor is kept and returned, possibly null.
			return preSelItem;
		}
		for (TreeItem treeItem : treeItems) {
			if (treeItem.getData() == preSelItem) {
				return preSelItem;
			}
		}
		preSelItem = (CostItem) treeItems[0].getData();
		return preSelItem;
	}
}
