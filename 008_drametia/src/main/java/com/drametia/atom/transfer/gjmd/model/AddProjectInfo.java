/*
 * A serializable bean holding a success flag and a message. The accessors isIsSuccess and
 * setIsSuccess give the bean property the name isSuccess, the same as the field.
 */
package com.drametia.atom.transfer.gjmd.model;

import java.io.Serializable;

/**
 * 业绩备案追加工程结果（由返回的 JSON 解析，属性名同 JSON 字段）
 */
public class AddProjectInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized forms compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private boolean isSuccess;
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
}
