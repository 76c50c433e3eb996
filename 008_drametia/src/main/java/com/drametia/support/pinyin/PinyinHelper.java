/*
 * Turns text into uppercase initials one character at a time. firstLetter maps a CJK character
 * through its GB2312 code into a range table, and strToAlpha uppercases the character instead when
 * that gives 0.
 */
package com.drametia.support.pinyin;

import java.nio.charset.Charset;

/**
 * 汉字拼音首字母。
 * <p>
 * 按 GB2312 一级汉字（按拼音排列）的编码区间判断首字母；二级汉字与其他汉字得不到首字母，原样保留。
 */
public class PinyinHelper {

	private static final Charset GB2312 = Charset.forName("GB2312");

	/** 各首字母在 GB2312 中第一个汉字的编码（区位码转成的两字节值），依次为 A B C D E F G H J K L M N O P Q R S T W X Y Z */
	private static final int[] STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
			0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
			0xD4D1 };

	private static final char[] LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
			'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

	/** 一级汉字之后第一个编码 */
	private static final int END = 0xD7FA;

	private PinyinHelper() {
	}

	/**
	 * 把字符串中的汉字换成拼音首字母（大写），英文字母转为大写，其他字符原样，如 "人工费1" 为 "RGF1"。
	 * null 为空串。
	 */
	public static String strToAlpha(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			char alpha = firstLetter(c);
			sb.append(alpha != 0 ? alpha : Character.toUpperCase(c));
		}
		return sb.toString();
	}

	/**
	 * 汉字的拼音首字母（大写）；不是 GB2312 一级汉字时为 0。
	 */
	static char firstLetter(char c) {
		// Characters outside the basic CJK range are not encoded at all.
		if (c < 0x4E00 || c > 0x9FA5) {
			return 0;
		}
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		// A character GB2312 cannot encode comes out as a single replacement byte, not two, and is
		// rejected here.
		if (bytes.length != 2) {
			return 0;
		}
		int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		if (code < STARTS[0] || code >= END) {
			return 0;
		}
		// Scanning down from the last start picks the greatest start not above the code, so each
		// letter covers the codes from its start up to the next start. The range check above
		// guarantees a match.
		for (int i = STARTS.length - 1; i >= 0; i--) {
			if (code >= STARTS[i]) {
				return LETTERS[i];
			}
		}
		return 0;
	}
}
