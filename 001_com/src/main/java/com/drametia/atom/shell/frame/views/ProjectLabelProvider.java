/*
 * Labels project tree rows: a CostItem shows its name and any other object its toString. A null
 * name or a null element shows as empty text.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.core.costlib.costitem.CostItem;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * 工程树（与 {@link ProjectContentProvider} 配用）的文字：造价项显示其名称，其他对象显示其字符串。
 */
public class ProjectLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof CostItem) {
			String name = ((CostItem) element).getName();
			return name == null ? "" : name;
		}
		return element == null ? "" : element.toString();
	}
}
