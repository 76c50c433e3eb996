/*
 * A read-only description of one searchable cost-item property. name and property have no setters,
 * and the type string decides how values are compared.
 */
package com.drametia.atom.shell.project.search;

/**
 * @描述 查询条件配置中的一个可查询属性（search/searchSetting.xml 的 SearchProperty 元素）：
 * 显示名称、造价项的属性名及属性值的类型（number 数值、boolean 是否、其余按文本）。
 *
 */
public class SearchProperty {

	/** 显示名称 */
	private String name;

	/** 造价项的属性名 */
	private String property;

	/** 属性值类型：number、boolean，空为文本 */
	private String type;

	public String getName() {
		return name;
	}

	public String getProperty() {
		return property;
	}

	/**
	 * @return 是否为数值属性（按数值格式比较）
	 */
	public boolean isNumber() {
		// The check ignores case, so "Number" also counts; null or any other text is neither
		// number nor boolean and is treated as text.
		return "number".equalsIgnoreCase(type);
	}

	/**
	 * @return 是否为是/否属性
	 */
	public boolean isBoolean() {
		return "boolean".equalsIgnoreCase(type);
	}
}
