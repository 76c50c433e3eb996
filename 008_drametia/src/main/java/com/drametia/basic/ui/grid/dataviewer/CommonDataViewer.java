/*
 * Reads and writes Map rows by key, using the field name exactly as given, with no path splitting
 * or case folding. Every other row goes to EasyDataViewer's reflective handling.
 */
package com.drametia.basic.ui.grid.dataviewer;

import java.util.Map;

/**
 * 通用数据显示器：Map 行按键读写，其它对象按属性读写（同 {@link EasyDataViewer}）。
 */
public class CommonDataViewer extends EasyDataViewer {

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).get(fieldName);
		}
		return super.getFieldValue(obj, fieldName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		if (obj instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>) obj;
			Object old = map.get(fieldName);
			// Storing an equal value is skipped, so an unchanged edit causes no row refresh.
			if (old == null ? value == null : old.equals(value)) {
				return RefreshType.NONE;
			}
			map.put(fieldName, value);
			return RefreshType.ROW;
		}
		return super.setFieldValue(obj, fieldName, value);
	}
}
