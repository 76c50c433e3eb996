/*
 * Unchecked exception for a failed connection or transfer, so it need not be declared on call
 * paths.
 */
package com.drametia.atom.comm;

/**
 * 通讯异常：与服务器连接或数据传输失败。
 */
public class CommException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommException(String message) {
		super(message);
	}
}
