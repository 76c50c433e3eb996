/*
 * Mutable holder that VerifyComposite resets and refills on every check, instead of creating a new
 * one each time.
 */
package com.drametia.basic.ui.widget;

/**
 * 输入校验的结果: 是否通过, 以及不通过时给用户看的提示.
 */
public class VerifyResult {

	/** 是否通过校验 */
	private boolean complete;

	/** 提示信息, 通过时为空串 */
	private String msg = "";

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
