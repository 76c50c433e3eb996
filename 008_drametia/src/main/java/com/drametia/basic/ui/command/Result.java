/*
 * Carries a success flag and an optional message back from a command. Only the factories set
 * success: the public constructor gives a failure with a null message, and setMessage changes the
 * message but never the flag.
 */
package com.drametia.basic.ui.command;

/**
 * 命令执行结果：是否成功及提示信息。
 * <p>
 * 新建的结果为失败、信息为空；{@link #ok()} 给出成功结果，{@link #fail(String)} 给出带信息的失败结果。
 */
public class Result {

	/** 是否成功 */
	private boolean success;

	/** 提示信息（失败原因等） */
	private String message;

	public Result() {
	}

	private Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	/**
	 * @return 成功的结果
	 */
	public static Result ok() {
		return new Result(true, null);
	}

	/**
	 * @param message 失败原因
	 * @return 失败的结果
	 */
	public static Result fail(String message) {
		return new Result(false, message);
	}

	/**
	 * @return 是否成功
	 */
	public boolean success() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// With a null message this prints only ok or fail.
		return (success ? "ok" : "fail") + (message == null ? "" : ": " + message);
	}
}
