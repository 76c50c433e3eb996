/*
 * Describes one report-period price file: id, name, local path, area, period type, publish time,
 * file code, remark and a selection flag. Only name, path, remark and selection can be changed;
 * the other fields are read-only here.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 报告期（月份信息价）文件信息
 */
public class ReportPeriodDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name; // 文件名（不含扩展名）
	private String path; // 本地文件路径
	private String area; // 地区
	private String periodType; // 报告期类型
	private String timeStamp; // 发布时间
	private String monCode; // 报告期文件编码
	private String remark;
	/**
	 * Not transient, so the check state is serialized with the file data; it reads false until
	 * setSelected is called.
	 */
	private boolean selected; // 界面上的勾选状态

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getArea() {
		return area;
	}

	public String getPeriodType() {
		return periodType;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getMonCode() {
		return monCode;
	}

	public boolean getSelected() {
		return selected;
	}
}
