/*
 * Sorts grid rows by one field. SortInfo holds the current field, the direction and the map of
 * data viewers per row class, and compare reads each row's value through the viewer that
 * GridUtil.findDataViewer returns for the row's class. Values that both read as numbers compare
 * numerically, others by Chinese-locale collation of their text, and nulls come first in ascending
 * order. With no field chosen, all rows compare as equal.
 */
package com.drametia.basic.ui.grid.sorter;

import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.text.Collator;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * 表格排序器：按排序信息中的字段，用行对象的数据显示器读出值比较；数值按大小，其它按中文排序。
 */
public class BaseGridViewerSorter extends ViewerComparator {

	/**
	 * 排序信息：排序的字段和方向
	 */
	public static class SortInfo {

		private final Map<Class<?>, AbstractDataViewer> dataViewers;

		private String fieldName;

		private boolean ascending = true;

		public SortInfo(Map<Class<?>, AbstractDataViewer> dataViewers) {
			this.dataViewers = dataViewers;
		}

		public String getFieldName() {
			return fieldName;
		}

		public boolean isAscending() {
			return ascending;
		}

		/**
		 * 按某字段排序；已按该字段排序时反向
		 */
		public void toggle(String field) {
			// Choosing the same field again flips the direction; a different field, or null,
			// starts again in ascending order.
			if (field != null && field.equals(fieldName)) {
				ascending = !ascending;
			} else {
				fieldName = field;
				ascending = true;
			}
		}

		public Map<Class<?>, AbstractDataViewer> getDataViewers() {
			return dataViewers;
		}
	}

	private final SortInfo sortInfo;

	private final Collator collator = Collator.getInstance(Locale.CHINA);

	public BaseGridViewerSorter(SortInfo sortInfo) {
		this.sortInfo = sortInfo;
	}

	public SortInfo getSortInfo() {
		return sortInfo;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (sortInfo == null || sortInfo.getFieldName() == null) {
			return 0;
		}
		Object v1 = valueOf(e1);
		Object v2 = valueOf(e2);
		int result;
		if (v1 == null || v2 == null) {
			result = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
		} else {
			Double d1 = toNumber(v1);
			Double d2 = toNumber(v2);
			// Numbers are compared only when both sides parse; the texts 10 and 9 compare as 10
			// after 9, while 10 and abc fall back to collation.
			if (d1 != null && d2 != null) {
				result = Double.compare(d1, d2);
			} else {
				result = collator.compare(v1.toString(), v2.toString());
			}
		}
		// Descending order negates the result, so nulls then sort last.
		return sortInfo.isAscending() ? result : -result;
	}

	private Object valueOf(Object element) {
		if (element == null) {
			return null;
		}
		AbstractDataViewer dataViewer = GridUtil.findDataViewer(sortInfo.getDataViewers(), element.getClass());
		return dataViewer == null ? null : dataViewer.getFieldValue(element, sortInfo.getFieldName());
	}

	private static Double toNumber(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			String text = value.toString().trim();
			return text.length() == 0 ? null : Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
