/*
 * Static helpers that convert between bytes and uppercase hex, a little-endian int, and a
 * platform-charset string. byteToHex and hexStringToBytes are inverses up to letter case.
 */
package com.drametia.sec.sm.cipher;

/**
 * 字节与十六进制文字、整数、字符串之间的转换。
 */
public class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Util() {
	}

	/**
	 * 字节转为大写十六进制文字；null 为 null。
	 */
	public static String byteToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask removes sign extension: byte 0xAB is -85, >>4 gives -6, and &0xF gives 10,
			// so the output is "AB".
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			chars[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	/**
	 * 十六进制文字（大小写均可）转为字节；null 或空串为 null。
	 * @throws IllegalArgumentException 长度为奇数或含非十六进制字符
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null || hex.isEmpty()) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd hex length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			// Character.digit returns -1 for a non-hex character, which the next check rejects.
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not hex: " + hex.substring(2 * i, 2 * i + 2));
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * 4 个字节（低位在前）转为 int。
	 */
	public static int byteToInt(byte[] bytes) {
		// E.g. bytes 01 02 00 00 give 0x0201 = 513. The array needs at least four bytes, or an
		// index exception is thrown.
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
	}

	/**
	 * 字节按平台默认编码转为字符串（与 {@link String#getBytes()} 相逆）；null 为 null。
	 */
	public static String byteToString(byte[] bytes) {
		return bytes == null ? null : new String(bytes);
	}
}
