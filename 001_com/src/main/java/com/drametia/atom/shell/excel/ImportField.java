/*
 * Lists the fields an Excel import can map to columns, each with a display name and the header
 * keywords used to guess its column.
 */
package com.drametia.atom.shell.excel;

/**
 * 导入Excel时可对应到表头列的字段。每个字段带有用来猜测表头的关键字，按先后顺序匹配。
 */
public enum ImportField {
	/** 序号 */
	NUMBER("序号", "序号", "编号"),
	/** 项目名称 */
	NAME("名称", "项目名称", "名称"),
	/** 项目编码 */
	CODE("编码", "项目编码", "编码", "定额编号", "定额号"),
	/** 项目特征 */
	FEATURE("项目特征", "项目特征", "特征"),
	/** 计量单位 */
	UNIT("单位", "计量单位", "单位"),
	/** 工程量 */
	QTY("工程量", "工程量", "工程数量", "数量"),
	/** 招标控制单价 */
	CTRL_PRICE("综合单价", "综合单价", "单价"),
	/** 招标控制合价 */
	CTRL_TOTAL("合价", "综合合价", "合价", "金额");

	private final String name;

	private final String[] keywords;

	private ImportField(String name, String... keywords) {
		this.name = name;
		this.keywords = keywords;
	}

	public String getName() {
		return name;
	}

	/**
	 * 表头名（去掉空白后）含有任一关键字即认为匹配
	 */
	public boolean matches(String headerName) {
		if (headerName == null) {
			return false;
		}
		// All whitespace is removed first, so "项目 名称" still matches; the test is a substring
		// match, so a header containing "综合单价" matches any field whose keywords include "单价".
		String header = headerName.replaceAll("\\s", "");
		for (String keyword : keywords) {
			if (header.contains(keyword)) {
				return true;
			}
		}
		return false;
	}
}
