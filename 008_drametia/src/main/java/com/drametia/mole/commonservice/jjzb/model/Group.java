/*
 * Read-only record of a template sheet's group, loaded from the indicator file; JJZBService
 * matches it by sheetId or grpNo.
 */
package com.drametia.mole.commonservice.jjzb.model;

/**
 * 模板表的分部（工程量指标按分部汇总）
 */
public class Group {

	/** 分部编号 */
	private String grpNo;

	/** 所属模板表标识 */
	private String sheetId;

	/** 分部名称 */
	private String name;

	public String getGrpNo() {
		return grpNo;
	}

	public String getSheetId() {
		return sheetId;
	}

	public String getName() {
		return name;
	}
}
