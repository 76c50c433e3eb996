/*
 * One project characteristic of a template sheet. sheetId and projCha are read-only, while content
 * is the only field callers may set.
 */
package com.drametia.mole.commonservice.jjzb.model;

/**
 * 模板表的一项工程特征，内容由用户填写后导出
 */
public class SheetProjCha {

	/** 所属模板表标识 */
	private String sheetId;

	/** 工程特征名称 */
	private String projCha;

	/** 工程特征内容 */
	private String content;

	public String getSheetId() {
		return sheetId;
	}

	public String getProjCha() {
		return projCha;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
