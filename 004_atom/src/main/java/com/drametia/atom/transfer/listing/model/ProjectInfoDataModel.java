/*
 * Collects project details returned by an extension-service query: id, number, name, state, type,
 * contract number, preparation type, responsible person, entrusting unit and required completion
 * date. Only setters are declared, so a caller fills the fields one by one and nothing can be read
 * back through this class.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 扩展服务中查询到的工程信息
 */
public class ProjectInfoDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, so an absent id stays null rather than becoming 0.
	 */
	private Long projectId;
	private String projectNo; // 工程编号
	private String projectName;
	private String projectState; // 工程状态
	private String projectType;
	private String contractNo; // 合同编号
	private String calcType; // 编制类型
	private String projectHead; // 工程负责人
	private String entrustUnit; // 委托单位
	/**
	 * Kept as plain text; no date parsing happens here.
	 */
	private String requireCompleteDate; // 要求完成日期

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public void setProjectNo(String projectNo) {
		this.projectNo = projectNo;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setProjectState(String projectState) {
		this.projectState = projectState;
	}

	public void setProjectType(String projectType) {
		this.projectType = projectType;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}

	public void setProjectHead(String projectHead) {
		this.projectHead = projectHead;
	}

	public void setEntrustUnit(String entrustUnit) {
		this.entrustUnit = entrustUnit;
	}

	public void setRequireCompleteDate(String requireCompleteDate) {
		this.requireCompleteDate = requireCompleteDate;
	}
}
