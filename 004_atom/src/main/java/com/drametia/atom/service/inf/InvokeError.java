/*
 * Serializable result that carries a failed server call's exception class name and message. With
 * no setters or constructor, an instance created in code keeps both values null.
 */
package com.drametia.atom.service.inf;

import java.io.Serializable;

/**
 * 服务端调用出错时返回的结果对象：出错异常的类名和消息。
 */
public class InvokeError implements Serializable {

	private static final long serialVersionUID = 1L;

	private String className;

	private String message;

	public String getClassName() {
		return className;
	}

	public String getMessage() {
		return message;
	}
}
