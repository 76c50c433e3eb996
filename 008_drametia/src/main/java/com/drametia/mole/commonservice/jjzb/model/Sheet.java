/*
 * Read-only template sheet record; JJZBService.querySheets returns every stored one.
 */
package com.drametia.mole.commonservice.jjzb.model;

/**
 * 经济指标模板表
 */
public class Sheet {

	/** 模板表标识 */
	private String id;

	/** 模板表名称 */
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
