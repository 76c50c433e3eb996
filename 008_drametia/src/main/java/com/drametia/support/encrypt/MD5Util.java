/*
 * Computes the MD5 digest of UTF-8 text and renders it as 32 lowercase hex digits.
 */
package com.drametia.support.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要。
 */
public class MD5Util {

	private MD5Util() {
	}

	/**
	 * 字符串（UTF-8）的 MD5 摘要，32 位小写十六进制；null 为 null。
	 */
	public static String getMD5(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Each of the 16 digest bytes gives two digits, high nibble first. The mask drops
				// sign extension, so byte -1 yields "ff".
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
