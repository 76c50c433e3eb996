/*
 * One material sort criterion: a sequence number, a display label, the field to sort on and the
 * direction, all held as plain values with getters and setters. Nothing here checks that the field
 * name or the sort type is valid.
 */
package com.drametia.atom.cost.business.materialgroup;

/**
 * 材料排序条件：排序序号、显示文字、排序字段和排序方式
 */
public class SortInfo {

	/**
	 * 排序序号
	 */
	private int no;

	/**
	 * 显示文字
	 */
	private String text;

	/**
	 * 排序字段
	 */
	private String fieldName;

	/**
	 * 排序方式
	 */
	private String sortType;

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}
}
