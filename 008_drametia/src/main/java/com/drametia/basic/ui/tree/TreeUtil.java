/*
 * Searches SWT tree items depth-first for the item whose data equals a given object.
 */
package com.drametia.basic.ui.tree;

import org.eclipse.swt.widgets.TreeItem;

/**
 * SWT 树的查找工具.
 */
public class TreeUtil {

	private TreeUtil() {
	}

	/**
	 * 在 items 及其各级子节点中查找数据为 data 的节点(按 equals 比较, 先序遍历), 没有时返回 null.
	 */
	public static TreeItem findItemByData(TreeItem[] items, Object data) {
		if (items == null || data == null) {
			return null;
		}
		for (TreeItem item : items) {
			// A disposed item is skipped together with its children.
			if (item.isDisposed()) {
				continue;
			}
			// Checks an item before its children, so a matching parent wins over a matching
			// descendant.
			if (data.equals(item.getData())) {
				return item;
			}
			TreeItem found = findItemByData(item.getItems(), data);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
