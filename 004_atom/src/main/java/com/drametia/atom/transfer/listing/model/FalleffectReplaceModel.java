/*
 * Carries one fall-effect option swap of a quota replacement scheme: the old option, the new
 * option and a remark. It is serializable and offers getters only.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 定额替换方案中的降效选项替换：所属章节替换记录的编号、原选项与新选项
 */
public class FalleffectReplaceModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id; // 对应章节替换记录（SectionReplaceModel）的编号
	private String option; // 原降效选项
	private String noption; // 新降效选项
	private String remark;

	public long getId() {
		return id;
	}

	public String getOption() {
		return option;
	}

	public String getNoption() {
		return noption;
	}

	public String getRemark() {
		return remark;
	}
}
