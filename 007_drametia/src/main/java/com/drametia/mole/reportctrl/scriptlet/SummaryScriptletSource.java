/*
 * A Jasper scriptlet that exposes two report switches from GlobalParams, both false by default,
 * plus a Chinese numeral formatter. formatInteger splits a number into a 万 group and a group below
 * 万, and hands each group to formatBelow10000. It inserts 零 wherever a gap in the digits needs
 * one.
 */
package com.drametia.mole.reportctrl.scriptlet;

import com.drametia.atom.systemparam.GlobalParams;

import net.sf.jasperreports.engine.JRDefaultScriptlet;

/**
 * 汇总报表脚本：章节过滤、章节编码格式等报表设置，以及中文序号。
 */
public class SummaryScriptletSource extends JRDefaultScriptlet {

	/**
	 * Indexed by digit value 0–9.
	 */
	private static final String[] DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	/**
	 * Indexed by power of ten 0–3; the units place has no suffix.
	 */
	private static final String[] UNITS = { "", "十", "百", "千" };

	/**
	 * @return 是否过滤多级章节（报表设置 REPORT_FILTER_CHAPTER）
	 */
	public static boolean isFilterChapter() {
		return GlobalParams.getParams().getBoolParam("REPORT_FILTER_CHAPTER", false);
	}

	/**
	 * @return 章节编码是否加[]（报表设置 REPORT_CHAPTER_HAS_BRACKET）
	 */
	public static boolean isChapterHasBracket() {
		return GlobalParams.getParams().getBoolParam("REPORT_CHAPTER_HAS_BRACKET", false);
	}

	/**
	 * 整数转中文序号，如 1 为“一”，10 为“十”，15 为“十五”，21 为“二十一”，105 为“一百零五”
	 * 
	 * @param value 整数（小于一亿）
	 * @return 中文序号
	 */
	public static String formatInteger(int value) {
		if (value == 0) {
			return DIGITS[0];
		}
		if (value < 0) {
			return "负" + formatInteger(-value);
		}
		// Example 10005: high is 1 and low is 5, giving "一万" + "零" + "五" = "一万零五". Low values
		// under 1000 need a 零 because their thousands place is empty.
		if (value >= 10000) {
			int high = value / 10000;
			int low = value % 10000;
			String result = formatBelow10000(high) + "万";
			if (low == 0) {
				return result;
			}
			return result + (low < 1000 ? DIGITS[0] : "") + formatBelow10000(low);
		}
		String result = formatBelow10000(value);
		// 10-19 读作“十”“十五”，不读“一十”
		if (value >= 10 && value < 20) {
			result = result.substring(1);
		}
		return result;
	}

	/**
	 * Walks the positions from thousands down to units. A zero after a written digit sets
	 * pendingZero, so one 零 is written before the next nonzero digit and trailing zeros write
	 * nothing. Example 1005: "一千", two zeros set pending, then "零五", giving "一千零五". Example 105:
	 * the leading zero is ignored because nothing is written yet, giving "一百零五".
	 */
	private static String formatBelow10000(int value) {
		StringBuilder sb = new StringBuilder();
		boolean pendingZero = false;
		for (int pos = 3; pos >= 0; pos--) {
			// Math.pow returns a double, but for exponents 0–3 the cast gives exactly 1, 10, 100
			// and 1000.
			int unit = (int) Math.pow(10, pos);
			int digit = (value / unit) % 10;
			if (digit == 0) {
				if (sb.length() > 0) {
					pendingZero = true;
				}
				continue;
			}
			if (pendingZero) {
				sb.append(DIGITS[0]);
				pendingZero = false;
			}
			sb.append(DIGITS[digit]).append(UNITS[pos]);
		}
		return sb.toString();
	}
}
