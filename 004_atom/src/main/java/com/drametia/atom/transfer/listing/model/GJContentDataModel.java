/*
 * Describes one material content line of a component quota: material number, name, quantity text
 * and material type. Only the type can be changed after creation.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 构件定额的材料含量信息
 */
public class GJContentDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mno; // 材料编号
	private String name;
	private String qty; // 含量文本
	private String clType; // 材料类型

	public String getMno() {
		return mno;
	}

	public String getName() {
		return name;
	}

	public String getQty() {
		return qty;
	}

	public String getClType() {
		return clType;
	}

	public void setClType(String clType) {
		this.clType = clType;
	}
}
