/*
 * Pairs a check state with a string value for one column cell; the flag and the text are set and
 * read independently.
 */
package com.drametia.atom.shell.adjust.model;

public class BooleanStringColumnModel {

	private boolean checked;
	private String columnValue;
	
	
	public boolean isChecked () {
		return checked;
	}
	public void setChecked (boolean checked) {
		this.checked = checked;
	}
	public String getColumnValue () {
		return columnValue;
	}
	public void setColumnValue (String columnValue) {
		this.columnValue = columnValue;
	}
}
