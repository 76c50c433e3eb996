/*
 * One cloud quota: number, name, unit, work-content code, fee category and its content lines. It
 * is not Serializable and has only getters. The items list is returned exactly as held and may be
 * null.
 */
package com.drametia.atom.transfer.listing.model;

import java.util.List;

/**
 * 云定额库的定额信息
 */
public class CloudQuotaModel {

	private String number;
	private String name;
	private String unit;
	private String workCode; // 工作内容编码
	private String qflb; // 取费类别
	private List<CloudContentModel> items; // 定额含量

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public String getWorkCode() {
		return workCode;
	}

	public String getQflb() {
		return qflb;
	}

	public List<CloudContentModel> getItems() {
		return items;
	}
}
