/*
 * Static checks on a Grid's current selection. Each treats a null or disposed grid as having
 * nothing selected.
 */
package com.drametia.basic.ui.tree;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 以表格(Grid)显示的树的选择状态判断.
 */
public class TreeAssistant {

	private TreeAssistant() {
	}

	/**
	 * 是否没有选中任何节点.
	 */
	public static boolean isTreeNoneSelect(Grid tree) {
		return tree == null || tree.isDisposed() || tree.getSelectionCount() == 0;
	}

	/**
	 * 是否选中了多个节点.
	 */
	public static boolean isTreeMultySelect(Grid tree) {
		// Two selected rows give true; one gives false.
		return !isTreeNoneSelect(tree) && tree.getSelectionCount() > 1;
	}

	/**
	 * 选中的节点数据是否都是同一个类的对象; 没有选中时为 false.
	 */
	public static boolean isSelectSameTypeItems(Grid tree) {
		if (isTreeNoneSelect(tree)) {
			return false;
		}
		Class<?> type = null;
		for (GridItem item : tree.getSelection()) {
			Object data = item.getData();
			Class<?> itemType = data == null ? null : data.getClass();
			if (type == null) {
				type = itemType;
			}
			// The first item's class becomes the reference. An item with null data, or with a
			// different class, gives false. The comparison is exact, so a subclass counts as a
			// different class.
			if (itemType == null || itemType != type) {
				return false;
			}
		}
		return true;
	}
}
