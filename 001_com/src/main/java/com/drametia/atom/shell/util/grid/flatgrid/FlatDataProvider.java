/*
 * Turns a flat, depth-first ordered list of IFlatTree items with levels into a forest of TreeNode
 * rows. A stack holds the open parents: deeper items attach to the top of the stack, and shallower
 * items pop it back to their level.
 */
package com.drametia.atom.shell.util.grid.flatgrid;

import com.drametia.atom.core.costintf.IFlatTree;
import com.drametia.basic.ui.treenode.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * <p>Title: FlatDataProvider.java</p>
 * <p>Description: 树状表格建立的时候,数据构造部分</p>
 */
public class FlatDataProvider {
	/**
	 * 组织一个表格的数据结构体系
	 * @param itemList
	 * @return
	 */
	public List<TreeNode> getRowList(List<? extends IFlatTree> itemList) {
		List<TreeNode> rowList = new ArrayList<TreeNode>();
		if (itemList == null) {
			return rowList;
		}
		// Starting at -1 means the first item never triggers popping.
		int preLevel = -1;// 前一个层级
		Stack<TreeNode> parentStack = new Stack<TreeNode>();
		for (int i = 0; i < itemList.size(); i++) {
			TreeNode row = null;
			IFlatTree item = itemList.get(i);
			row = new TreeNode(item);
			IFlatTree parentFlatItem = null;

			if (parentStack.isEmpty() || preLevel < item.getLevel()) {
				// 栈为空或层级加深时无需出栈
			} else if (preLevel > item.getLevel()) {
				parentFlatItem = (IFlatTree) parentStack.peek().getData();
				// 弹出层级不低于当前节点的父节点
				for (int j = item.getLevel(); j <= parentFlatItem.getLevel() && !parentStack.isEmpty(); j++) {
					parentStack.pop();
				}
			}

			// An empty stack means the item is a root and goes into the returned list.
			if (parentStack.isEmpty()) {
				// 如果栈为空，作为根节点加入
				rowList.add(row);
			} else {
				// 设置父节点
				TreeNode node = parentStack.peek();
				if (node.getChildren() == null) {
					node.setChildren(new ArrayList<TreeNode>());
				}
				row.setParent(parentStack.peek());
				node.getChildren().add(row);
			}
			// Only items that report children are pushed, so items that report none are never
			// given rows beneath them.
			if (item.hasChildren()) {
				parentStack.push(row);
			}
			preLevel = item.getLevel();
		}
		return rowList;
	}

}
