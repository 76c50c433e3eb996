/*
 * A serializable bean for a login result: success flag, message, authorization code, company ID
 * and user ID. The getters and setters only store and return values, with no checks.
 */
package com.drametia.atom.transfer.gjmd.model;

import java.io.Serializable;

/**
 * 业绩备案系统的登录结果（由返回的 JSON 解析，属性名同 JSON 字段）
 */
public class LoginInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Its accessors isIsSuccess and setIsSuccess make the bean property isSuccess, the same as the
	 * field name.
	 */
	private boolean isSuccess;
	private String message;
	private String authcode; // 授权码，后续调用时回传
	private String companyID;
	private String userID;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAuthcode() {
		return authcode;
	}

	public void setAuthcode(String authcode) {
		this.authcode = authcode;
	}

	public String getCompanyID() {
		return companyID;
	}

	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * The doubled "Is" is the JavaBeans getter for a boolean property named isSuccess.
	 */
	public boolean isIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
