/*
 * Edits a tree held as a list of root nodes. A node's sibling list is the root list when its
 * parent is null, and its parent's child list otherwise. Row-based operations first flatten the
 * tree in pre-order and number the nodes from 1. Every change is made directly on the given lists
 * and nodes.
 */
package com.drametia.basic.ui.treenode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 维护一棵以根节点列表表示的树：增加、插入、删除、上移、下移节点，并按先序给出节点的数据。
 * <p>
 * 行号：树节点按先序排列，从 1 开始编号。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TreeNodeControler {

	/** 根节点 */
	private List<TreeNode> treeNodeList;

	/**
	 * @param treeNodeList 根节点列表（直接修改此列表）
	 */
	public TreeNodeControler(List<TreeNode> treeNodeList) {
		// A list passed in is kept, not copied; null gives a new empty root list.
		this.treeNodeList = treeNodeList != null ? treeNodeList : new ArrayList<TreeNode>();
	}

	/**
	 * @return 根节点列表
	 */
	public List<TreeNode> getTreeNodeList() {
		return treeNodeList;
	}

	/**
	 * @return 按先序排列的所有节点的数据
	 */
	public List getDataList() {
		List result = new ArrayList();
		for (TreeNode node : getNodeList()) {
			result.add(node.getData());
		}
		return result;
	}

	/**
	 * 追加节点
	 * 
	 * @param parent  父节点，null 时追加为根节点
	 * @param element 新节点
	 */
	public void add(TreeNode parent, TreeNode element) {
		// The parent link is cleared so getSiblings will look for this node in the root list.
		if (parent == null) {
			element.setParent(null);
			treeNodeList.add(element);
		} else {
			parent.addChild(element);
		}
	}

	/**
	 * 把节点插入到目标节点之前（与目标节点同一父节点）
	 * 
	 * @param treeNode 目标节点
	 * @param element  新节点
	 */
	public void insert(TreeNode treeNode, TreeNode element) {
		List<TreeNode> siblings = getSiblings(treeNode);
		// A null target, or a target missing from its sibling list, falls back to add under the
		// target's parent, or to appending as a root when the target is null.
		int index = siblings == null ? -1 : siblings.indexOf(treeNode);
		if (index < 0) {
			add(treeNode == null ? null : treeNode.getParent(), element);
			return;
		}
		// The new node takes the target's parent and the target's index, and the target shifts one
		// place right: inserting X before B in [A, B, C] gives [A, X, B, C].
		element.setParent(treeNode.getParent());
		siblings.add(index, element);
	}

	/**
	 * 删除节点（连同其子节点）
	 * 
	 * @param treeNode 节点
	 * @return 是否删除了
	 */
	public boolean delete(TreeNode treeNode) {
		List<TreeNode> siblings = getSiblings(treeNode);
		// List.remove matches by equals. The children stay attached to the removed node, so the
		// whole subtree leaves the tree.
		if (siblings == null || !siblings.remove(treeNode)) {
			return false;
		}
		treeNode.setParent(null);
		return true;
	}

	/**
	 * 按行号删除节点（连同其子节点）。小于 1 或超出范围的行号被忽略。
	 * 
	 * @param rows 行号（先序，从 1 开始）
	 * @return 是否删除了节点
	 */
	public boolean delete(int[] rows) {
		if (rows == null || rows.length == 0) {
			return false;
		}
		// The tree is flattened once, before anything is removed, so every row number refers to
		// the tree as it was at the call.
		List<TreeNode> nodes = getNodeList();
		List<TreeNode> toDelete = new ArrayList<TreeNode>();
		int[] sorted = Arrays.copyOf(rows, rows.length);
		Arrays.sort(sorted);
		for (int row : sorted) {
			if (row >= 1 && row <= nodes.size()) {
				// Rows below 1 or above the node count are ignored. A repeated row adds the same
				// node twice, and its second delete returns false.
				toDelete.add(nodes.get(row - 1));
			}
		}
		boolean deleted = false;
		for (TreeNode node : toDelete) {
			// |= goes on after a failed delete, so the result is true if at least one node was
			// removed.
			deleted |= delete(node);
		}
		return deleted;
	}

	/**
	 * 与前一个兄弟节点交换位置
	 * 
	 * @param treeNode 节点
	 * @return 是否移动了（已是第一个时为 false）
	 */
	public boolean moveUp(TreeNode treeNode) {
		List<TreeNode> siblings = getSiblings(treeNode);
		int index = siblings == null ? -1 : siblings.indexOf(treeNode);
		// Index 0 (already first), a node missing from its siblings, and a null node all return
		// false.
		if (index <= 0) {
			return false;
		}
		// Swaps the node with its predecessor using two set calls, so the list's size never
		// changes.
		siblings.set(index, siblings.get(index - 1));
		siblings.set(index - 1, treeNode);
		return true;
	}

	/**
	 * 与后一个兄弟节点交换位置
	 * 
	 * @param treeNode 节点
	 * @return 是否移动了（已是最后一个时为 false）
	 */
	public boolean moveDown(TreeNode treeNode) {
		List<TreeNode> siblings = getSiblings(treeNode);
		int index = siblings == null ? -1 : siblings.indexOf(treeNode);
		// A node that is last or missing returns false. In [A, B, C], moving B down gives [A, C,
		// B].
		if (index < 0 || index >= siblings.size() - 1) {
			return false;
		}
		siblings.set(index, siblings.get(index + 1));
		siblings.set(index + 1, treeNode);
		return true;
	}

	/**
	 * 节点所在的兄弟列表
	 */
	private List<TreeNode> getSiblings(TreeNode treeNode) {
		if (treeNode == null) {
			return null;
		}
		if (treeNode.getParent() == null) {
			return treeNodeList;
		}
		// Can be null when the parent has never had a child added, and callers treat that as "not
		// found".
		return treeNode.getParent().getChildren();
	}

	/**
	 * 先序排列的所有节点
	 */
	private List<TreeNode> getNodeList() {
		List<TreeNode> result = new ArrayList<TreeNode>();
		collect(treeNodeList, result);
		return result;
	}

	// Pre-order: each node is added before its children. Roots A (children A1, A2) and B give A,
	// A1, A2, B, numbered as rows 1 to 4.
	private void collect(List<TreeNode> nodes, List<TreeNode> result) {
		if (nodes == null) {
			return;
		}
		for (TreeNode node : nodes) {
			result.add(node);
			collect(node.getChildren(), result);
		}
	}
}
