/*
 * Mutable bean describing one grid column: field name, title, width, visibility, editability,
 * editor kind, value type, group, style name and alignment. The defaults are width 80, visible and
 * not editable.
 */
package com.drametia.basic.ui.grid.config;

/**
 * 表格列的属性：字段名、标题、宽度、是否可见、是否可编辑、编辑器类型、所属列组等。
 * 由表格方案文件读出，经 {@link com.drametia.basic.ui.grid.ColumnGenerator} 生成表格列。
 */
public class ColumnProperty implements Cloneable {

	/** 编辑器类型：复选框 */
	public static final String EDITOR_CHECKBOX = "CheckBox";

	/** 数据显示器读写的字段名 */
	private String fieldName;
	/** 列标题 */
	private String title;
	/** 列宽 */
	private int width = 80;
	/** 是否显示 */
	private boolean visible = true;
	/** 是否可编辑 */
	private boolean editable;
	/** 编辑器类型（CheckBox、PERCENT、dialog，空为文本） */
	private String editorContext;
	/** 字段值的类型 */
	private Class<?> type;
	/** 所属列组（列组标题），空为不分组 */
	private String group;
	/** 单元格样式名 */
	private String styleName;
	/** 对齐方式：left、center、right */
	private String alignment;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * No range check here; the column settings dialog supplies widths from 0 to 2000.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getEditorContext() {
		return editorContext;
	}

	public void setEditorContext(String editorContext) {
		this.editorContext = editorContext;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	/**
	 * @return 是否复选框列
	 */
	public boolean isCheckBox() {
		// Compared ignoring case, so "checkbox" and "CHECKBOX" also mark a check-box column; a
		// null editor kind gives false.
		return EDITOR_CHECKBOX.equalsIgnoreCase(editorContext);
	}

	@Override
	public ColumnProperty clone() throws CloneNotSupportedException {
		// A shallow copy gives an independent column, because every field is a primitive, a String
		// or a Class.
		return (ColumnProperty) super.clone();
	}

	@Override
	public String toString() {
		// Example: field "amount" with title "Amount" prints "amount(Amount)"; unset parts print
		// as null.
		return fieldName + "(" + title + ")";
	}
}
