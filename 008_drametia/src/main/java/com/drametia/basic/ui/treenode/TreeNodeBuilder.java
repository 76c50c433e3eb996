/*
 * Wraps each element of a list in a new TreeNode whose parent link points to the given node.
 */
package com.drametia.basic.ui.treenode;

import java.util.ArrayList;
import java.util.List;

/**
 * 由数据列表构造树节点。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TreeNodeBuilder {

	private TreeNodeBuilder() {
	}

	/**
	 * 把每个数据包装为树节点，父节点设为 parent（不修改 parent 的子节点列表）
	 * 
	 * @param parent 父节点，可为 null
	 * @param list   数据，可为 null
	 * @return 树节点，数据为空时为空列表
	 */
	public static List<TreeNode> toTreeNodeList(TreeNode parent, List<?> list) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		if (list == null) {
			return nodes;
		}
		for (Object data : list) {
			TreeNode node = new TreeNode(data);
			// The parent's child list is left unchanged, so the caller must attach the result, for
			// example with setChildren, for the parent to see these nodes.
			node.setParent(parent);
			nodes.add(node);
		}
		return nodes;
	}
}
