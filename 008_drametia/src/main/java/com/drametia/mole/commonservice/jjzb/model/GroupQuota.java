/*
 * Read-only record tying a quota, by spec and qno, to a group; JJZBService matches both keys. A
 * new instance starts with coefficient 1 and summing on.
 */
package com.drametia.mole.commonservice.jjzb.model;

/**
 * 定额归入分部的配置
 */
public class GroupQuota {

	/** 分部编号 */
	private String grpNo;

	/** 定额专业 */
	private String spec;

	/** 定额编号 */
	private String qno;

	/** 工程量汇总系数 */
	private double qtySumCoef = 1;

	/** 是否把工程量汇总到分部 */
	private boolean ifAddQty = true;

	public String getGrpNo() {
		return grpNo;
	}

	public String getSpec() {
		return spec;
	}

	public String getQno() {
		return qno;
	}

	public double getQtySumCoef() {
		return qtySumCoef;
	}

	public boolean isIfAddQty() {
		return ifAddQty;
	}
}
