package com.drametia.atom.shell.excel;

/**
 * Links a header name to a sheet column index and an optional ImportField. The field stays null
 * until it is set.
 */
public class CellDescriptor {
	/** 属性名 */
	private String headerName;
	/** 列字段 */
	private ImportField field;
	/** 列号 */
	private int columnIndex;

	/**
	 * 默认构造<br>
	 */
	public CellDescriptor() {
	}

	/**
	 * 构造<br>
	 * 
	 * @param headerName
	 * @param columnIndex
	 */
	public CellDescriptor(String headerName, int columnIndex) {
		this.headerName = headerName;
		this.columnIndex = columnIndex;
	}

	/**
	 * 获取属性名
	 * 
	 * @return 属性名
	 */
	public String getHeaderName() {
		return headerName;
	}

	/**
	 * 属性名
	 * 
	 * @param headerName
	 *            属性名
	 */
	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}

	/**
	 * 获取列号
	 * 
	 * @return 列号
	 */
	public int getColumnIndex() {
		return columnIndex;
	}

	/**
	 * 列号
	 * 
	 * @param columnIndex
	 *            列号
	 */
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * 获取列字段
	 * 
	 * @return 列字段
	 */
	public ImportField getField() {
		return field;
	}

	/**
	 * 列字段
	 * 
	 * @param field
	 *            列字段
	 */
	public void setField(ImportField field) {
		this.field = field;
	}

	@Override
	public String toString() {
		// Example: header "code", no field and column 3 give "[code,null,3]".
		return String.format("[%s,%s,%d]", this.headerName, this.field == null ? null : this.field.getName(),
				this.columnIndex);
	}

}
