/*
 * A mutable tree node that holds one data value, a parent link and a child list created on first
 * use. Only addChild keeps the parent link and the child list in step; setParent and setChildren
 * each change one side alone.
 */
package com.drametia.basic.ui.treenode;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点：包装一个数据对象，记录父节点与子节点。没有子节点时子节点列表可为 null。
 * 
 * @param <T> 数据类型
 */
@SuppressWarnings("rawtypes")
public class TreeNode<T> {

	/** 数据 */
	private T data;

	/** 父节点，根节点为 null */
	private TreeNode parent;

	/** 子节点 */
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	/**
	 * @return 子节点，没有时可为 null
	 */
	public List<TreeNode> getChildren() {
		return children;
	}

	/**
	 * 设置子节点（不修改子节点的父节点）
	 * 
	 * @param children 子节点
	 */
	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	/**
	 * 追加子节点，并把子节点的父节点设为本节点
	 * 
	 * @param child 子节点
	 */
	public void addChild(TreeNode child) {
		// Created on the first add, so a node that never had a child has a null list rather than
		// an empty one.
		if (children == null) {
			children = new ArrayList<TreeNode>();
		}
		children.add(child);
		// The child is not removed from the child list of any earlier parent.
		child.setParent(this);
	}

	/**
	 * @return 是否有子节点
	 */
	public boolean hasChild() {
		// A null list and an empty list both count as no children.
		return children != null && !children.isEmpty();
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" for a node without data.
		return String.valueOf(data);
	}
}
