/*
 * Bean for a user-edited group: its condition number, name and spec, plus its options with their
 * operations.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户手编的建筑物檐高降效分组
 */
public class ManualCGGroupModel {

	/** 条件编号 */
	private String conNo;

	/** 名称 */
	private String name;

	/** 定额专业 */
	private String spec;

	/** 降效条件选项 */
	private List<OptionOperate> conditions = new ArrayList<OptionOperate>();

	public String getConNo() {
		return conNo;
	}

	public void setConNo(String conNo) {
		this.conNo = conNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public List<OptionOperate> getConditions() {
		return conditions;
	}

	/**
	 * The given list is stored as is, so null replaces the default empty list and the caller
	 * shares the list it passed in.
	 */
	public void setConditions(List<OptionOperate> conditions) {
		this.conditions = conditions;
	}
}
