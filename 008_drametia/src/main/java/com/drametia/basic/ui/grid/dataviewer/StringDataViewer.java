/*
 * Shows the row's own text for every field, or an empty string for null, and inherits the base
 * class's write that changes nothing.
 */
package com.drametia.basic.ui.grid.dataviewer;

/**
 * 字符串行的数据显示器：行对象本身就是要显示的文字，任何字段都显示它；字符串不可修改，不写回。
 */
public class StringDataViewer extends AbstractDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		return obj == null ? "" : obj.toString();
	}
}
