/*
 * Closes any Closeable quietly: a null argument does nothing and an IOException thrown by close is
 * dropped, so callers can use it in finally blocks.
 */
package com.drametia.support.tools;

import java.io.Closeable;
import java.io.IOException;

/**
 * 输入输出工具。
 */
public class IOUtil {

	private IOUtil() {
	}

	/**
	 * 关闭流，忽略 null 和关闭时的异常。
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// 关闭失败不影响调用者
		}
	}
}
