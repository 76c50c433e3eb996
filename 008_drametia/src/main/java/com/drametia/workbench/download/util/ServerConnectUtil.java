/*
 * Checks whether the download server answers. The address comes from a system property and is
 * trimmed; a blank or missing value means no connection, and no network call is made. testConnect
 * sends one HEAD request with 5-second connect and read timeouts, and isConnect simply delegates
 * to it.
 */
package com.drametia.workbench.download.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载服务器的连接检查。
 * <p>
 * 服务器地址取自系统属性 {@value #SERVER_PROPERTY}（如 http://host:port/）；没有设置时视为不能连接。
 */
public class ServerConnectUtil {

	/** 下载服务器地址的系统属性 */
	public static final String SERVER_PROPERTY = "drametia.download.server";

	/** 连接超时（毫秒） */
	private static final int TIMEOUT = 5000;

	private ServerConnectUtil() {
	}

	/**
	 * 下载服务器的地址，没有设置时为 null。
	 */
	static String getServerUrl() {
		String url = System.getProperty(SERVER_PROPERTY);
		return url == null || url.trim().isEmpty() ? null : url.trim();
	}

	/**
	 * 现在连接服务器一次：服务器有回应（回复码小于 500）时为 true。
	 */
	public static boolean testConnect() {
		String server = getServerUrl();
		if (server == null) {
			return false;
		}
		HttpURLConnection connection = null;
		try {
			// A malformed property value raises MalformedURLException, an IOException, so it
			// yields false like an unreachable host.
			connection = (HttpURLConnection) new URL(server).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("HEAD");
			// Any status below 500 counts as reachable, so 404 or 401 still means the server is
			// up. Only a 5xx status, a timeout or another I/O error gives false.
			return connection.getResponseCode() < 500;
		} catch (IOException | RuntimeException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 能否连接服务器（同 {@link #testConnect()}，不显示信息）。
	 */
	public static boolean isConnect() {
		return testConnect();
	}
}
