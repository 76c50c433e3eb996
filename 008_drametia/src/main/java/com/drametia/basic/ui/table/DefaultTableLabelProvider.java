/*
 * Turns a row object into table cell text: column index i maps to the field name of the i-th
 * ColumnProperty, and that field is read from the row. Map rows are read by key. Other rows go
 * through JavaBeans introspection on every call, with nothing cached. Images and colors all
 * default to null.
 */
package com.drametia.basic.ui.table;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import com.drametia.basic.ui.grid.config.ColumnProperty;

/**
 * 表格(TableViewer)的默认标签提供器: 第 i 列显示行对象中第 i 个列属性所配字段的值.
 * <p>
 * 字段值按 JavaBean 属性读取(getXxx/isXxx); 行对象是 Map 时按字段名取值. 值为 null 时显示空串.
 * 默认不设颜色, 子类可覆盖 {@link #getForeground(Object, int)} 和 {@link #getBackground(Object, int)}.
 */
public class DefaultTableLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

	/**
	 * Never null after construction. A list passed in is kept, not copied, so later changes to it
	 * change which field each column shows.
	 */
	private final List<ColumnProperty> columnProperties;

	/**
	 * @param columnProperties 各列的属性, 顺序与表格列一致
	 */
	public DefaultTableLabelProvider(List<ColumnProperty> columnProperties) {
		this.columnProperties = columnProperties == null ? new ArrayList<ColumnProperty>() : columnProperties;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		// A null row or an out-of-range column gives an empty cell rather than an exception.
		if (element == null || columnIndex < 0 || columnIndex >= columnProperties.size()) {
			return "";
		}
		Object value = getFieldValue(element, columnProperties.get(columnIndex).getFieldName());
		return value == null ? "" : value.toString();
	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	private static Object getFieldValue(Object element, String fieldName) {
		if (fieldName == null || fieldName.length() == 0) {
			return null;
		}
		// A Map row is looked up by the exact field name, while bean rows below are matched
		// ignoring case.
		if (element instanceof Map) {
			return ((Map<?, ?>) element).get(fieldName);
		}
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(element.getClass()).getPropertyDescriptors()) {
				// Matching ignores case and the first matching descriptor wins, so fieldName
				// "NAME" reads getName(). A property without a getter gives null.
				if (pd.getName().equalsIgnoreCase(fieldName)) {
					Method getter = pd.getReadMethod();
					return getter == null ? null : getter.invoke(element);
				}
			}
		} catch (IntrospectionException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
		return null;
	}
}
