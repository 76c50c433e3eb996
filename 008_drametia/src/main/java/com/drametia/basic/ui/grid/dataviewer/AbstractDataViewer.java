package com.drametia.basic.ui.grid.dataviewer;

/**
 * 数据显示器基类。表格的标签提供器和编辑支持按行对象的类取得对应的数据显示器，
 * 通过它读取显示值、编辑值，并把编辑后的值写回对象。
 */
public abstract class AbstractDataViewer implements IDataViewer {

	/**
	 * 写回字段值后表格的刷新方式
	 */
	public enum RefreshType {
		/** 不刷新 */
		NONE,
		/** 只刷新当前单元格 */
		CELL,
		/** 刷新当前行 */
		ROW,
		/** 刷新整个表格 */
		TABLE
	}

	@Override
	public abstract Object getFieldValue(Object obj, String fieldName);

	/**
	 * 默认编辑值与显示值相同
	 */
	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		return getFieldValue(obj, fieldName);
	}

	/**
	 * 默认只读，不写回任何值
	 */
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		return RefreshType.NONE;
	}
}
