package com.drametia.basic.ui.grid.dataviewer;

/**
 * 数据显示器接口：按字段名读取、编辑、写回表格行对象的值。
 */
public interface IDataViewer {

	/**
	 * 取对象字段的显示值
	 */
	Object getFieldValue(Object obj, String fieldName);

	/**
	 * 取对象字段进入编辑时的值
	 */
	Object getFieldEditValue(Object obj, String fieldName);

	/**
	 * 设置对象字段的值，返回表格需要的刷新方式
	 */
	AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object value);
}
