/*
 * Mutable name/value pair for one report parameter, copyable through clone.
 */
package com.drametia.atom.shell.report.jasper.data;

/**
 * 报表的一个参数：名称与取值（如 "副标题"、"页眉对齐"）。
 */
public class ReportParam implements Cloneable {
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

	@Override
	public ReportParam clone() {
		ReportParam param = new ReportParam();
		param.setName(name);
		param.setValue(value);
		return param;
	}
}
