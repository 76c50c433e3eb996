/*
 * Stores the main data of one quota: id, library name, number, name, unit, section, work-content
 * and inner codes, and base price. Every field has a getter and a setter except the work content,
 * which has a getter only.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 定额主体信息存储对象
 */
public class QuotaDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so it reads 0 until setId is called.
	 */
	private long id; // 编号
	private String spec; // 定额库（专业）名称
	private String number; // 定额编号
	private String name;
	private String unit;
	private String sectionCode; // 章节编码
	private String workCode; // 工作内容编码
	private String innerCode; // 内码
	/**
	 * A primitive double, so an unset base price reads as 0.0 rather than null.
	 */
	private double price; // 基价
	/**
	 * No setter exists, so this stays null unless something other than this class's methods fills
	 * it.
	 */
	private String workContent; // 工作内容（由服务端填入）

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSectionCode() {
		return sectionCode;
	}

	public void setSectionCode(String sectionCode) {
		this.sectionCode = sectionCode;
	}

	public String getWorkCode() {
		return workCode;
	}

	public void setWorkCode(String workCode) {
		this.workCode = workCode;
	}

	public String getInnerCode() {
		return innerCode;
	}

	public void setInnerCode(String innerCode) {
		this.innerCode = innerCode;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getWorkContent() {
		return workContent;
	}
}
