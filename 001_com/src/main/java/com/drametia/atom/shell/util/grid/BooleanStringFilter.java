/*
 * Filters viewer rows by a case-insensitive substring match of the search text against a
 * BooleanStringColumnModel's column value. An empty search shows every row, and other element
 * types never match.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.shell.adjust.model.BooleanStringColumnModel;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/** 
 *列为布尔值的筛选规则
 */
public class BooleanStringFilter extends ViewerFilter {
	private String targetText = "";
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (StringUtil.isStringEmptyOrNull(targetText)) {
			return true;
		}
		boolean match = false;
		if (isMatch(element)) {
			match = true;
		}
		return match;
	}

	private boolean isMatch(Object element) {
		if (element instanceof BooleanStringColumnModel) {
			String columnStr = ((BooleanStringColumnModel) element).getColumnValue().toLowerCase();
			// The lowercased text is stored back into targetText, so later calls compare against
			// the lowercased form.
			targetText = targetText.toLowerCase();
			if (columnStr.indexOf(targetText) >= 0) {
				return true;
			}
			return false;
	  }
		return false;
	}
	
	public void addSearchInfo(String target) {
		// The search text is trimmed before it is stored.
		this.targetText = StringUtil.getStringWhetherNull(target).trim();
	}
}
