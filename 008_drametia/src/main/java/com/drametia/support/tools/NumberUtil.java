/*
 * Compares doubles within a fixed tolerance, checks whether text is a number, and converts between
 * integers and Chinese numerals. transIntToGB and toBigAmt both pass a positive integer to
 * sectionsToText with their own digit, unit and section tables. sectionsToText splits the number
 * into groups of four digits and inserts 零 by the usual reading rules, and transToNumber parses
 * the lowercase form back. The getDoubleValue helpers treat NaN, infinities and null as 0.
 */
package com.drametia.support.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值工具：浮点比较、判断数字、中文数字与大写金额。
 */
public class NumberUtil {

	/** 浮点相等与为零的判断精度 */
	public static final double PRECISION = 1e-6;

	/** {@link #sameDouble7e(double, double)} 的判断精度 */
	public static final double PRECISION_7E = 1e-7;

	/**
	 * Accepts forms such as "1.", ".5" and "-2e3", but not "NaN", "Infinity" or a trailing type
	 * letter, which Double.parseDouble alone would allow.
	 */
	private static final java.util.regex.Pattern DOUBLE_PATTERN = java.util.regex.Pattern
			.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	private static final String[] CN_DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private static final String[] CN_UNITS = { "", "十", "百", "千" };

	private static final String[] CN_SECTIONS = { "", "万", "亿", "万亿" };

	private static final String[] AMT_DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };

	private static final String[] AMT_UNITS = { "", "拾", "佰", "仟" };

	private static final String[] AMT_SECTIONS = { "", "万", "亿", "万亿" };

	private NumberUtil() {
	}

	/**
	 * 绝对值小于 {@link #PRECISION}。
	 */
	public static boolean doubleIsZero(double value) {
		// The test is strict: a value of exactly 1e-6 is not zero.
		return Math.abs(value) < PRECISION;
	}

	/**
	 * null 或绝对值小于 {@link #PRECISION}。
	 */
	public static boolean doubleIsZero(Double value) {
		return value == null || doubleIsZero(value.doubleValue());
	}

	/**
	 * 两数之差的绝对值小于 {@link #PRECISION}。
	 */
	public static boolean sameDouble(double first, double second) {
		// If either side is NaN the difference is NaN, and the result is false.
		return Math.abs(first - second) < PRECISION;
	}

	/**
	 * 同 {@link #sameDouble(double, double)}，null 按 0 处理。
	 */
	public static boolean sameDouble(Double first, Double second) {
		return sameDouble(getDoubleValue(first), getDoubleValue(second));
	}

	/**
	 * 同 {@link #sameDouble(double, double)}，null 按 0 处理。
	 */
	public static boolean sameDouble(Double first, double second) {
		return sameDouble(getDoubleValue(first), second);
	}

	/**
	 * 同 {@link #sameDouble(double, double)}，null 按 0 处理。
	 */
	public static boolean sameDouble(double first, Double second) {
		return sameDouble(first, getDoubleValue(second));
	}

	/**
	 * 两数之差的绝对值小于 {@link #PRECISION_7E}。
	 */
	public static boolean sameDouble7e(double first, double second) {
		return Math.abs(first - second) < PRECISION_7E;
	}

	/**
	 * null、NaN 和无穷为 0，其他为其值。
	 */
	public static double getDoubleValue(Double value) {
		return value == null ? 0d : getDoubleValue(value.doubleValue());
	}

	/**
	 * NaN 和无穷为 0，其他为其值。
	 */
	public static double getDoubleValue(double value) {
		return Double.isNaN(value) || Double.isInfinite(value) ? 0d : value;
	}

	/**
	 * 字符串是一个有限的数（可带正负号、小数点、指数），前后空格不计。
	 */
	public static boolean isDouble(String text) {
		if (text == null) {
			return false;
		}
		String value = text.trim();
		if (value.isEmpty() || !DOUBLE_PATTERN.matcher(value).matches()) {
			return false;
		}
		try {
			double d = Double.parseDouble(value);
			// A value that matches the pattern but is too large for a double, such as "1e400",
			// parses to infinity and is rejected; a tiny one underflows to 0 and is accepted.
			return !Double.isInfinite(d);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 字符串是一个 int 范围内的整数（可带正负号），前后空格不计。
	 */
	public static boolean isInt(String text) {
		if (text == null) {
			return false;
		}
		try {
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 以万为单位显示的数，保留 2 位小数，如 123456 为 "12.35"。
	 */
	public static String formatWNum(double value) {
		return FormatUtil.formatDecimal(value / 10000d, 2);
	}

	/**
	 * 同 {@link #formatWNum(double)}，null 按 0 处理。
	 */
	public static String formatWNum(Double value) {
		return formatWNum(getDoubleValue(value));
	}

	/**
	 * 整数的中文小写数字，如 1 为 "一"，10 为 "十"，23 为 "二十三"，105 为 "一百零五"。
	 */
	public static String transIntToGB(int number) {
		if (number == 0) {
			return CN_DIGITS[0];
		}
		if (number < 0) {
			// Negative numbers recurse on the magnitude, so -23 gives 负二十三.
			return "负" + transIntToGB(-number);
		}
		String result = sectionsToText(number, CN_DIGITS, CN_UNITS, CN_SECTIONS);
		// 开头的 "一十" 读作 "十"，如 "十一"、"十万"
		if (result.startsWith("一十")) {
			result = result.substring(1);
		}
		return result;
	}

	/**
	 * 中文小写数字或阿拉伯数字转为整数，如 "二十三" 与 "23" 都为 23；不能识别时为 0。
	 */
	public static int transToNumber(String text) {
		if (text == null) {
			return 0;
		}
		String value = text.trim();
		// Plain digits such as " 23 " go to Integer.parseInt; only other text goes to the numeral
		// parser below.
		if (isInt(value)) {
			return Integer.parseInt(value);
		}
		// total holds the finished 万/亿 groups, section holds the value within the current group,
		// and digit holds the last digit that has no unit yet; characters outside the known sets
		// are skipped.
		long total = 0;
		long section = 0;
		long digit = 0;
		boolean found = false;
		for (char c : value.toCharArray()) {
			int d = "零一二三四五六七八九".indexOf(c);
			if (d < 0 && c == '两') {
				d = 2;
			}
			if (d >= 0) {
				digit = d;
				found = true;
				continue;
			}
			int unit = "十百千".indexOf(c);
			if (unit >= 0) {
				// A unit with no digit before it counts as one, but only for 十: "十五" gives 10 + 5
				// = 15.
				if (digit == 0 && unit == 0) {
					digit = 1;
				}
				// Trace of "一百零五": 一 sets digit to 1, 百 adds 100, 零 resets digit to 0, 五 sets
				// digit to 5, and the final sum is 105.
				section += digit * (long) Math.pow(10, unit + 1);
				digit = 0;
				found = true;
			} else if (c == '万' || c == '亿') {
				section += digit;
				// 万 multiplies only the current group by 10000, while 亿 multiplies everything so
				// far by 100000000, so "三万" gives 30000 and "二亿" gives 200000000.
				total = c == '万' ? total + section * 10000L : (total + section) * 100000000L;
				section = 0;
				digit = 0;
				found = true;
			}
		}
		// found stays false when no numeral character appears, so "abc" gives 0.
		if (!found) {
			return 0;
		}
		return (int) (total + section + digit);
	}

	/**
	 * 金额的中文大写，如 "1234.5" 为 "壹仟贰佰叁拾肆元伍角"，"100" 为 "壹佰元整"；
	 * 金额四舍五入到分，负数前加 "负"。不是数时原样返回。
	 */
	public static String toBigAmt(String amount) {
		if (!isDouble(amount)) {
			return amount;
		}
		// The amount is rounded to cents before it is split, so "-0.001" becomes 0.00, has no sign
		// and reads 零元整.
		BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
		StringBuilder sb = new StringBuilder();
		if (value.signum() < 0) {
			sb.append("负");
			value = value.negate();
		}
		long yuan = value.longValue();
		// The fraction times 100 gives the cents: 1234.50 gives yuan 1234 and cents 50, hence jiao
		// 5 and fen 0.
		int cents = value.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
		int jiao = cents / 10;
		int fen = cents % 10;
		if (yuan > 0) {
			sb.append(sectionsToText(yuan, AMT_DIGITS, AMT_UNITS, AMT_SECTIONS)).append("元");
		}
		if (jiao == 0 && fen == 0) {
			if (yuan == 0) {
				sb.append("零元");
			}
			sb.append("整");
			return sb.toString();
		}
		// Traces: "1234.5" gives 壹仟贰佰叁拾肆元伍角整, "100.05" gives 壹佰元零伍分, and "0.05" gives only 伍分
		// because no yuan come before it.
		if (jiao > 0) {
			sb.append(AMT_DIGITS[jiao]).append("角");
		} else if (yuan > 0) {
			sb.append("零");
		}
		if (fen > 0) {
			sb.append(AMT_DIGITS[fen]).append("分");
		} else {
			sb.append("整");
		}
		return sb.toString();
	}

	/**
	 * 正整数按四位一节读出，节内与节间按读法补 "零"，如 105 为 "一百零五"，10005 为 "一万零五"。
	 */
	private static String sectionsToText(long number, String[] digits, String[] units, String[] sections) {
		java.util.List<Integer> parts = new java.util.ArrayList<Integer>();
		// Groups are collected lowest first, so 123456789 gives [6789, 2345, 1], and they are read
		// from the last one down.
		for (long n = number; n > 0; n /= 10000) {
			parts.add((int) (n % 10000));
		}
		StringBuilder result = new StringBuilder();
		boolean pendingZero = false;
		for (int k = parts.size() - 1; k >= 0; k--) {
			int section = parts.get(k);
			// An all-zero group writes nothing but records that a 零 is owed before the next
			// non-zero group; nothing is recorded while no text has been written yet.
			if (section == 0) {
				pendingZero = result.length() > 0;
				continue;
			}
			// A group under 1000 that follows earlier text also needs 零, so 10005 gives 一万 and
			// then 零五.
			if (result.length() > 0 && (pendingZero || section < 1000)) {
				result.append(digits[0]);
			}
			boolean started = false;
			boolean zero = false;
			for (int i = 3; i >= 0; i--) {
				int d = (int) (section / Math.pow(10, i)) % 10;
				if (d == 0) {
					// zero is set only after a digit has been written, so leading zeros in a group
					// give no 零; trailing zeros are never written because no non-zero digit
					// follows them.
					zero = started;
				} else {
					if (zero) {
						result.append(digits[0]);
						zero = false;
					}
					result.append(digits[d]).append(units[i]);
					started = true;
				}
			}
			// k picks 万, 亿 or 万亿 for the group; indexes past the end of the table reuse its last
			// entry.
			result.append(sections[Math.min(k, sections.length - 1)]);
			pendingZero = false;
		}
		return result.toString();
	}
}
