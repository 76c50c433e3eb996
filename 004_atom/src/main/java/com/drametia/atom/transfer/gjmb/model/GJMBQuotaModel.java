/*
 * Bean linking a gjmb code to a quota item number, its quantity expression and a coefficient.
 */
package com.drametia.atom.transfer.gjmb.model;

public class GJMBQuotaModel{

	private String gjmbNo; //gjmb编码
	private String quotaNo;// 子目编号
	private String quotaDef; // 工程量表达式
	/**
	 * Primitive double, so an unset coefficient reads 0.0 rather than null.
	 */
	private double coef; // 系数

	public String getGjmbNo() {
		return gjmbNo;
	}

	public void setGjmbNo(String gjmbNo) {
		this.gjmbNo = gjmbNo;
	}

	public String getQuotaNo() {
		return quotaNo;
	}

	public void setQuotaNo(String quotaNo) {
		this.quotaNo = quotaNo;
	}

	public String getQuotaDef() {
		return quotaDef;
	}

	public void setQuotaDef(String quotaDef) {
		this.quotaDef = quotaDef;
	}

	public double getCoef() {
		return coef;
	}

	public void setCoef(double coef) {
		this.coef = coef;
	}
}
