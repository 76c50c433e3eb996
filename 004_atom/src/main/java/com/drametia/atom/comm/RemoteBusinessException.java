/*
 * Unchecked exception whose message is shown to the user when a service call fails a business
 * rule.
 */
package com.drametia.atom.comm;

/**
 * 业务异常：服务执行时因业务规则失败，消息可直接提示给用户。
 */
public class RemoteBusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RemoteBusinessException(String message) {
		super(message);
	}
}
