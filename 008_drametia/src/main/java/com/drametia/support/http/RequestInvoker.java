/*
 * Sends one HTTP request built from parameters registered on the instance. The setters return
 * this, so calls can be chained. get appends the URL-encoded parameters to the address and post
 * sends the same encoding as a form body. Both go through invoke, which handles every failure by
 * logging it and returning null. Parameters stay on the instance after a request, so reusing the
 * instance sends them again.
 */
package com.drametia.support.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.drametia.support.log.HyLogUtil;

/**
 * HTTP 请求：登记参数，再以 GET 或 POST（表单）发出，得到回复的文字（UTF-8）。
 * 连接或读取失败、回复码不是 2xx 时得到 null。
 */
public class RequestInvoker {

	/** 默认超时（秒） */
	public static final int DEFAULT_TIMEOUT = 30;

	/**
	 * Insertion order is kept, so the query lists parameters in the order they were first set;
	 * setting a name again keeps its original position.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	private int timeOut = DEFAULT_TIMEOUT;

	public RequestInvoker() {
	}

	/**
	 * 连接与读取的超时。
	 * @param seconds 秒
	 */
	public RequestInvoker timeOut(int seconds) {
		// Not validated. Zero makes both timeouts infinite in HttpURLConnection, and a negative
		// value makes the timeout setters throw, which invoke turns into a null result.
		this.timeOut = seconds;
		return this;
	}

	/**
	 * 登记参数；值为 null 时为空串，同名参数以后一次为准。
	 */
	public RequestInvoker setParameter(String name, Object value) {
		parameters.put(name, value == null ? "" : String.valueOf(value));
		return this;
	}

	/**
	 * 以 GET 发出，参数附在地址后。
	 * @return 回复的文字，失败时为 null
	 */
	public String get(String url) {
		String query = encodeParameters();
		// E.g. an address ending in "p?a=1" with parameter b=2 becomes "p?a=1&b=2"; an address
		// with no "?" gets "?" as the separator.
		String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
		return invoke(fullUrl, "GET", null);
	}

	/**
	 * 以 POST 发出，参数为表单内容。
	 * @return 回复的文字，失败时为 null
	 */
	public String post(String url) {
		return invoke(url, "POST", encodeParameters().getBytes(StandardCharsets.UTF_8));
	}

	private String encodeParameters() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder applies form encoding to both name and value, so a space becomes "+".
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private String invoke(String url, String method, byte[] body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeOut * 1000);
			connection.setReadTimeout(timeOut * 1000);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			// A non-null body switches on output mode, even the empty body post sends when no
			// parameters are set.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int code = connection.getResponseCode();
			// Non-2xx codes are logged and give null without reading the error stream.
			if (code < 200 || code >= 300) {
				HyLogUtil.logError(RequestInvoker.class, method + " " + url + " -> " + code);
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int read;
				while ((read = in.read(chunk)) > 0) {
					buffer.write(chunk, 0, read);
				}
				// The body is decoded as UTF-8 whatever charset the server declares.
				return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (IOException | RuntimeException e) {
			HyLogUtil.logError(RequestInvoker.class, method + " " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns.
				connection.disconnect();
			}
		}
	}
}
