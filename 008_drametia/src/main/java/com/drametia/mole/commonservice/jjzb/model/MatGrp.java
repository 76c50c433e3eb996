/*
 * Read-only record of a template sheet's material group; JJZBService matches it by sheetId or by
 * grpNo.
 */
package com.drametia.mole.commonservice.jjzb.model;

/**
 * 模板表的材料组（材料用量指标按组汇总）
 */
public class MatGrp {

	/** 材料组编号 */
	private String grpNo;

	/** 所属模板表标识 */
	private String sheetId;

	/** 材料组名称 */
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
