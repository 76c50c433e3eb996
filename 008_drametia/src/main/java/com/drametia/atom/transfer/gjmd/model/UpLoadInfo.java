/*
 * Serializable bean for an upload outcome: a success flag, a flag saying the same project already
 * exists, and a message, with plain accessors only.
 */
package com.drametia.atom.transfer.gjmd.model;

import java.io.Serializable;

/**
 * 业绩备案文件上传结果（由返回的 JSON 解析，属性名同 JSON 字段）
 */
public class UpLoadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean isSuccess;
	private boolean isSameProject; // 系统中已有同一工程
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	/**
	 * As with isIsSuccess, the doubled prefix gives the bean property isSameProject, which lines
	 * up with the field.
	 */
	public boolean isIsSameProject() {
		return isSameProject;
	}

	public void setIsSameProject(boolean isSameProject) {
		this.isSameProject = isSameProject;
	}
}
