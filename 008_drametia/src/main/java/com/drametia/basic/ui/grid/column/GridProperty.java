/*
 * Ordered list of a grid's column properties plus a scheme id, with lookup by field name and a
 * deep clone.
 */
package com.drametia.basic.ui.grid.column;

import com.drametia.basic.ui.grid.config.ColumnProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格方案：一个表格按显示顺序排列的全部列属性
 */
public class GridProperty implements Cloneable {

	/** 方案名（方案文件名） */
	private String id;

	private List<ColumnProperty> columns = new ArrayList<ColumnProperty>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<ColumnProperty> getColumns() {
		// Returns the live list, so changes made by callers alter this scheme.
		return columns;
	}

	/**
	 * @return 字段名对应的列属性，没有为 null
	 */
	public ColumnProperty getColumnByFieldName(String fieldName) {
		int index = getColumnIndexByFieldName(fieldName);
		return index < 0 ? null : columns.get(index);
	}

	/**
	 * @return 字段名对应的列序号，没有为 -1
	 */
	public int getColumnIndexByFieldName(String fieldName) {
		if (fieldName == null) {
			return -1;
		}
		// Linear search: with duplicate field names the first column wins, and null or unknown
		// names give -1.
		for (int i = 0; i < columns.size(); i++) {
			if (fieldName.equals(columns.get(i).getFieldName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 深拷贝：列属性也复制一份
	 */
	@Override
	public GridProperty clone() {
		GridProperty copy;
		try {
			copy = (GridProperty) super.clone();
			// A new list of cloned columns lets the copy be edited without touching the original;
			// the id string is shared.
			copy.columns = new ArrayList<ColumnProperty>(columns.size());
			for (ColumnProperty column : columns) {
				copy.columns.add(column.clone());
			}
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		return copy;
	}
}
