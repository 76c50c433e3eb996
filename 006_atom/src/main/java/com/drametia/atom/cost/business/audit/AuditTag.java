/*
 * A plain audit tag holding a name and a remark, both freely readable and writable, with no
 * validation.
 */
package com.drametia.atom.cost.business.audit;

/**
 * 审核标记：名称和说明
 */
public class AuditTag {

	/**
	 * 标记名称
	 */
	private String name;

	/**
	 * 标记说明
	 */
	private String remark;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
