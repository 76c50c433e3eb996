/*
 * Turns a communication failure into a user message naming the server host. Network lookup errors
 * are checked first, then connection refusal, then timeout, then the HTTP status.
 */
package com.drametia.atom.comm.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 通讯异常的提示信息
 */
public class ExceptionManager {

	/**
	 * 按异常类型和连接情况生成提示给用户的信息
	 * 
	 * @param type 发生的异常类型
	 * @param conn 出错的连接
	 * @return 提示信息
	 */
	public static String procException(Class<?> type, HttpURLConnection conn) {
		// conn must not be null; its host appears in every message.
		String host = conn.getURL().getHost();
		// isAssignableFrom also matches subclasses of these exception types.
		if (NoRouteToHostException.class.isAssignableFrom(type) || UnknownHostException.class.isAssignableFrom(type)) {
			return "无法找到服务器" + host + "，请检查网络设置。";
		}
		if (ConnectException.class.isAssignableFrom(type)) {
			return "无法连接到服务器" + host + "，服务器可能未启动。";
		}
		if (SocketTimeoutException.class.isAssignableFrom(type)) {
			return "连接服务器" + host + "超时。";
		}
		// Stays at -1 when the response code cannot be read, which leads to the general message.
		int code = -1;
		try {
			code = conn.getResponseCode();
		} catch (IOException e) {
			// 取不到响应码时按一般通讯错误提示
		}
		// Only 4xx and 5xx codes are shown; for example, 404 gives the server-error message with
		// "404". Codes below 400 and -1 get the general message.
		if (code >= 400) {
			return "服务器" + host + "返回错误（" + code + "）。";
		}
		return "与服务器" + host + "通讯时发生错误。";
	}
}
