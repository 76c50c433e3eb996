/*
 * JFace viewer filter for the report tree, driven by a search text set from outside. The setter
 * normalizes the text once; select then lets every element through when there is no text, and
 * otherwise defers to a recursive match over the ReportData tree.
 */
package com.drametia.atom.shell.report.jasper.provider;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * 报表树的查找过滤：没有关键字时全部显示；有关键字时显示名称含关键字（不分大小写）的报表，以及
 * 其下有这样的报表的分组。
 */
public class ReportItemViewFilter extends ViewerFilter {

	private String searchText;

	public void setSearchText(String searchText) {
		// Trimming and lower-casing here means matches compares against a lowercase keyword
		// without redoing the work; text of only spaces becomes empty and shows everything.
		this.searchText = searchText == null ? null : searchText.trim().toLowerCase();
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Elements that are not ReportData are never hidden.
		if (StringUtil.isStringEmptyOrNull(searchText) || !(element instanceof ReportData)) {
			return true;
		}
		return matches((ReportData) element);
	}

	/**
	 * A ReportItem matches on its own name; any other ReportData matches only through a matching
	 * descendant, so a group with no children, or a null child list, is hidden.
	 */
	private boolean matches(ReportData data) {
		if (data instanceof ReportItem) {
			String name = data.getName();
			return name != null && name.toLowerCase().contains(searchText);
		}
		List<ReportData> children = data.getItemList();
		if (CollectionUtil.isEmpty(children)) {
			return false;
		}
		for (ReportData child : children) {
			if (matches(child)) {
				return true;
			}
		}
		return false;
	}
}
