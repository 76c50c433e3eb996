/*
 * The byte-array counterpart of Base64Utils: it encodes with the basic JDK encoder into ASCII
 * bytes and decodes with the MIME decoder, passing null through both ways.
 */
package com.drametia.sec.aes.cipher;

import java.util.Base64;

/**
 * 字节的 Base64 编码与解码（标准字母表，编码结果不换行）。
 */
public class MyBase64 {

	private MyBase64() {
	}

	/**
	 * 编码为 Base64 的字节（ASCII）。
	 */
	public static byte[] encode(byte[] data) {
		return data == null ? null : Base64.getEncoder().encode(data);
	}

	/**
	 * 解码 Base64 的字节（可含换行等空白）。
	 * @throws IllegalArgumentException 不是合法的 Base64
	 */
	public static byte[] decode(byte[] base64) {
		return base64 == null ? null : Base64.getMimeDecoder().decode(base64);
	}
}
