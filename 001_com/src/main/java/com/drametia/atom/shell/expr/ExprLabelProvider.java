/*
 * Turns earthwork formula tree rows into text. It unwraps a TreeNode to its data and names
 * EarthWorkExprType and Formula objects.
 */
package com.drametia.atom.shell.expr;

import com.drametia.atom.cost.business.expr.EarthWorkExprType;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.basic.ui.treenode.TreeNode;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * 土方算量公式树的标签：类型节点显示类型名称，公式节点显示公式名称（按名称定位节点时比较的即此文字）。
 */
public class ExprLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		// Objects that are not TreeNodes are labelled directly, so the provider works with or
		// without the node wrapper.
		Object data = element instanceof TreeNode ? ((TreeNode<?>) element).getData() : element;
		String text = null;
		if (data instanceof EarthWorkExprType) {
			text = ((EarthWorkExprType) data).getName();
		} else if (data instanceof Formula) {
			text = ((Formula) data).getName();
		}
		// Unknown data and null names both give an empty string, never null.
		return text == null ? "" : text;
	}
}
