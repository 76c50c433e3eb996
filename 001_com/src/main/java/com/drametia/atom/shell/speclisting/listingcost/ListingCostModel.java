/*
 * Holds one row of the listing cost analysis. Sequence number and total are set when the row is
 * displayed; code and name have getters only.
 */
package com.drametia.atom.shell.speclisting.listingcost;

/**
 * 清单费用分析的一行：模板（listingCostAnalysis.xml）给出费用代号与名称，
 * 代号与名称都可以逗号分隔、按位置对应；序号和单位值在显示时填入。
 */
public class ListingCostModel {

	/** 序号 */
	private String sno;

	/** 费用代号，逗号分隔 */
	private String code;

	/** 费用名称，逗号分隔，与代号按位置对应 */
	private String name;

	/** 单位值 */
	private Double total;

	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null until a value is set.
	 */
	public Double getTotal() {
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}
}
