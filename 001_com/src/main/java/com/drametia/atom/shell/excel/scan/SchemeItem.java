/*
 * A plain name/value pair for one scheme entry, shown as one table row. Neither string is checked,
 * and either may be null.
 */
package com.drametia.atom.shell.excel.scan;

/**
 * 方案的一项：名称与取值，作表格的一行显示。
 */
public class SchemeItem {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
