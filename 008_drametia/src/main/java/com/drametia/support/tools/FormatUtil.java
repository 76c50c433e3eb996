/*
 * Rounds doubles half-up through BigDecimal and returns them as doubles or as decimal text. Every
 * public method goes through round, which uses the absolute value of the digit count, maps NaN and
 * infinities to zero and rounds in two steps. roundDecimal trims trailing zeros, while
 * formatDecimal keeps exactly that many places.
 */
package com.drametia.support.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值格式化与舍入（四舍五入）。
 * <p>
 * 小数位数可以写成负数（如 -3 表示保留 3 位小数），按绝对值处理。
 */
public class FormatUtil {

	/** 先按此位数舍入一次，去掉二进制浮点的尾差（如 2.675 得到 2.68） */
	private static final int OVER_ALL_PRECISION = 9;

	private FormatUtil() {
	}

	/**
	 * 四舍五入到 dec 位小数的 BigDecimal；NaN 与无穷按 0 处理。
	 */
	static BigDecimal round(double value, int dec) {
		// For example, dec -3 and dec 3 both give scale 3.
		int scale = Math.abs(dec);
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return BigDecimal.ZERO.setScale(scale);
		}
		// Double.toString gives the shortest decimal that reads back as the same double, so 0.1
		// becomes exactly 0.1 here rather than its long binary expansion.
		BigDecimal bd = new BigDecimal(Double.toString(value));
		// Example: 0.1 + 0.2 reads as 0.30000000000000004, becomes 0.300000000 at 9 places, then
		// 0.30 at 2; scales of 9 or more skip this first step.
		if (scale < OVER_ALL_PRECISION) {
			bd = bd.setScale(OVER_ALL_PRECISION, RoundingMode.HALF_UP);
		}
		return bd.setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * 四舍五入到 dec 位小数。
	 */
	public static double roundFloatTo(double value, int dec) {
		return round(value, dec).doubleValue();
	}

	/**
	 * 四舍五入到 dec 位小数；null 按 0 处理。
	 */
	public static double roundFloatTo(Double value, int dec) {
		return roundFloatTo(value == null ? 0d : value.doubleValue(), dec);
	}

	/**
	 * 四舍五入到 dec 位小数，去掉末尾的 0，如 roundDecimal(2.50, 3) 为 "2.5"，roundDecimal(3.0, 2) 为 "3"。
	 */
	public static String roundDecimal(double value, int dec) {
		BigDecimal bd = round(value, dec);
		// Zero is answered directly, so -0.001 with dec 2 gives "0" instead of the trimmed text of
		// a scaled zero.
		if (bd.signum() == 0) {
			return "0";
		}
		return bd.stripTrailingZeros().toPlainString();
	}

	/**
	 * 同 {@link #roundDecimal(double, int)}；null 按 0 处理。
	 */
	public static String roundDecimal(Double value, int dec) {
		return roundDecimal(value == null ? 0d : value.doubleValue(), dec);
	}

	/**
	 * 四舍五入并固定 dec 位小数，如 formatDecimal(2.5, 3) 为 "2.500"。
	 */
	public static String formatDecimal(double value, int dec) {
		BigDecimal bd = round(value, dec);
		if (bd.signum() == 0) {
			// 不出现 "-0.00"
			bd = BigDecimal.ZERO.setScale(bd.scale());
		}
		return bd.toPlainString();
	}

	/**
	 * 同 {@link #formatDecimal(double, int)}；null 按 0 处理。
	 */
	public static String formatDecimal(Double value, int dec) {
		return formatDecimal(value == null ? 0d : value.doubleValue(), dec);
	}
}
