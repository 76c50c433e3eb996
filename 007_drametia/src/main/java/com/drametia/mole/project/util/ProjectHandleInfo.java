/*
 * Carries an error message for one project operation; a message of only whitespace counts as no
 * error.
 */
package com.drametia.mole.project.util;

/**
 * 一次工程操作的结果：有消息即为出错，消息是错误说明
 */
public class ProjectHandleInfo {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 是否出错（有错误消息）
	 */
	public boolean hasError() {
		return message != null && !message.trim().isEmpty();
	}
}
