/*
 * Wraps the JDK Base64 codecs for strings: it encodes UTF-8 text with the basic encoder and
 * decodes with the MIME decoder, passing null through.
 */
package com.drametia.sec.aes.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 编码与解码（标准字母表）。
 */
public class Base64Utils {

	private Base64Utils() {
	}

	/**
	 * 字符串（UTF-8）的 Base64 编码；null 为 null。
	 */
	public static String encodeStr(String text) {
		return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 解码 Base64 文字（可含换行等空白）。
	 * @throws IllegalArgumentException 不是合法的 Base64
	 */
	public static byte[] decode(String base64) {
		// The MIME decoder skips line separators and other characters outside the Base64 alphabet.
		return base64 == null ? null : Base64.getMimeDecoder().decode(base64);
	}
}
