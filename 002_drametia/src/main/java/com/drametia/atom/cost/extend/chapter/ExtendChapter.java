/*
 * Read-only holder for one extended chapter and its sub-chapters, forming a tree through items.
 * Only getters exist, so the fields must be filled by something outside this class; fullName and
 * innerCode have no getters.
 */
package com.drametia.atom.cost.extend.chapter;

import java.util.List;

/**
 * 扩展章节：定额规则目录下 工程结构/工程结构.xml 中定义的章节，可逐级包含下级章节
 */
public class ExtendChapter {

	/** 名称 */
	private String name;

	/** 编码 */
	private String code;

	/** 全称 */
	private String fullName;

	/** 内码 */
	private String innerCode;

	/** 单位 */
	private String unit;

	/** 备注：分部工程中挂接章节的对象名称 */
	private String memo;

	/** 适用的单位工程类型，多个以逗号分隔 */
	private String type;

	/** 下级章节 */
	private List<ExtendChapter> items;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getUnit() {
		return unit;
	}

	public String getMemo() {
		return memo;
	}

	public String getType() {
		return type;
	}

	/**
	 * Never initialized here, so it can be null for a chapter without sub-chapters.
	 */
	public List<ExtendChapter> getItems() {
		return items;
	}
}
