/*
 * Decides which materials a viewer shows by matching a search text against chosen fields of each
 * row. MaterialSearchComposite sets the fields and text through addSearchInfo, plus the match mode
 * and the data viewer that reads field values. select passes a Material when any listed field
 * matches.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class MaterialSearchFilter extends ViewerFilter {
	private boolean isWholeWordMatch;
	private AbstractDataViewer dataViewer;
	private String targetText = "";
	private List<String> fieldNames = new ArrayList<String>();

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof Material)) {
			return false;
		}
		if (dataViewer == null) {
			return true;
		}
		if (StringUtil.isStringEmptyOrNull(targetText)) {
			return true;
		}
		boolean match = false;
		for (String field : fieldNames) {
			if (isMatch(element, field)) {
				match = true;
				break;
			}
		}
		return match;
	}

	/**
	 * Doubles are formatted with StringUtil.formatDecimalByDef and null becomes an empty string,
	 * so matching compares display text.
	 */
	public String getText(Object element) {
		Object value = element;
		if (value instanceof Double) {
			value = StringUtil.formatDecimalByDef(((Double) value).doubleValue());
		}
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * Whole-word mode needs the full cell text to equal the target, ignoring case; otherwise a
	 * case-insensitive substring is enough, e.g. target "钢" matches "螺纹钢". The target field itself
	 * is lowercased here.
	 */
	private boolean isMatch(Object element, String fieldName) {
		String cellText = getText(dataViewer.getFieldValue(element, fieldName));
		if (isWholeWordMatch) {
			return cellText.equalsIgnoreCase(targetText);
		} else {
			cellText = cellText.toLowerCase();
			targetText = targetText.toLowerCase();
			if (cellText.indexOf(targetText) >= 0) {
				return true;
			}
		}
		return false;
	}

	public void setDataViewer(AbstractDataViewer dataViewer) {
		this.dataViewer = dataViewer;
	}

	public void setWholeWordMatch(boolean isWholeWordMatch) {
		this.isWholeWordMatch = isWholeWordMatch;
	}

	public void addSearchInfo(List<String> fields, String target) {
		fieldNames.clear();
		if (!CollectionUtil.isEmpty(fields)) {
			fieldNames.addAll(fields);
		}
		targetText = StringUtil.getStringWhetherNull(target).trim();
	}

}
