/*
 * Provides string helpers that tolerate null, and most of them treat null as the empty string
 * through getStringWhetherNull. The number-display methods either hand their rounding to
 * FormatUtil or turn a double into plain decimal text through BigDecimal. Comparisons come in
 * trimmed and untrimmed, case-sensitive and case-insensitive forms.
 */
package com.drametia.support.tools;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 字符串工具：判空、比较、拼接、填充和数值显示。
 */
public class StringUtil {

	/** 数值默认显示的最多小数位数 */
	public static final int DEFAULT_DECIMAL = 6;

	/** Windows 文件名中不允许的字符 */
	private static final String WIN32_INVALID_CHARS = "\\/:*?\"<>|";

	private StringUtil() {
	}

	/**
	 * null 或去掉首尾空白后为空串。
	 */
	public static boolean isStringEmptyOrNull(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * null 或空串（不去空白）。
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * 对象为空：null、空的字符序列、空的集合、Map 或数组。
	 */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		// A blank string is not empty here; only isStringEmptyOrNull trims.
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		// Any other non-null object, such as a number, counts as not empty.
		return false;
	}

	/**
	 * 任一字符串为 null 或空白。
	 */
	public static boolean hasEmpty(String... texts) {
		// A null array counts as empty, but a call with no arguments finds nothing empty and
		// returns false.
		if (texts == null) {
			return true;
		}
		for (String text : texts) {
			if (isStringEmptyOrNull(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * null 为空串，其他原样。
	 */
	public static String getStringWhetherNull(String text) {
		return text == null ? "" : text;
	}

	/**
	 * null 为空串，其他原样。
	 */
	public static String getStringWetherNull(String text) {
		return getStringWhetherNull(text);
	}

	/**
	 * null 为空串，其他为其字符串形式。
	 */
	public static String getStringWetherNull(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * 去掉首尾空白后相同；null 与空串相同。
	 */
	public static boolean sameStr(String first, String second) {
		return getStringWhetherNull(first).trim().equals(getStringWhetherNull(second).trim());
	}

	/**
	 * 相同（不去空白）；null 与空串相同。
	 */
	public static boolean sameStrNoTrim(String first, String second) {
		return getStringWhetherNull(first).equals(getStringWhetherNull(second));
	}

	/**
	 * 去掉首尾空白后不计大小写相同；null 与空串相同。
	 */
	public static boolean sameStrIgnoreCase(String first, String second) {
		return getStringWhetherNull(first).trim().equalsIgnoreCase(getStringWhetherNull(second).trim());
	}

	/**
	 * 不计大小写比较，null 按空串处理。
	 */
	public static int compareToIgnoreCase(String first, String second) {
		return getStringWhetherNull(first).compareToIgnoreCase(getStringWhetherNull(second));
	}

	/**
	 * 以 text 结尾；text 为 null 时为 false。
	 */
	public static boolean endwith(String text, String suffix) {
		// A null suffix also gives false instead of throwing.
		return text != null && suffix != null && text.endsWith(suffix);
	}

	/**
	 * 把 text 中全部的 from（按原文，不是正则）替换为 to；text 为 null 时为 null。
	 */
	public static String strReplace(String text, String from, String to) {
		// An empty from returns the text unchanged, since String.replace would otherwise insert to
		// between every character; a null to deletes the matches.
		if (text == null || from == null || from.isEmpty()) {
			return text;
		}
		return text.replace(from, to == null ? "" : to);
	}

	/**
	 * 去掉回车符 '\r'，保留换行符。
	 */
	public static String filterCr(String text) {
		return text == null ? null : text.replace("\r", "");
	}

	/**
	 * 左边以 fill 填充到 length 个字符，如 fillLeftString("7", '0', 3) 为 "007"；已够长时原样。
	 */
	public static String fillLeftString(String text, char fill, int length) {
		String value = getStringWhetherNull(text);
		StringBuilder sb = new StringBuilder();
		// When length is at or below the text's length nothing is added, so longer text is never
		// cut.
		for (int i = value.length(); i < length; i++) {
			sb.append(fill);
		}
		return sb.append(value).toString();
	}

	/**
	 * 以 {@link CollectionUtil#DEFAULT_SEPARATOR} 连接，是 {@link CollectionUtil#split(String)} 的逆操作。
	 */
	public static String join(List<String> items) {
		return join(items, CollectionUtil.DEFAULT_SEPARATOR);
	}

	/**
	 * 以 separator 连接；null 元素为空串，null 列表为空串。
	 */
	public static String join(List<String> items, String separator) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(getStringWhetherNull(items.get(i)));
		}
		return sb.toString();
	}

	/**
	 * 把各项用 separator 连接成一段文字。
	 * @param items 各项
	 * @param separator 分隔符
	 * @param itemsPerLine 每行的项数，到数后换行（分隔符已以换行结束时不再加）；0 为不换行
	 * @param quote 各项是否加双引号
	 */
	public static String getCommaText(List<String> items, String separator, int itemsPerLine, boolean quote) {
		if (items == null) {
			return "";
		}
		String sep = separator == null ? "" : separator;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(sep);
				// Trace with items a, b, c, d, separator ",", 2 per line and no quotes: the result
				// is "a,b,\nc,d", with the newline after the separator that begins each new line.
				if (itemsPerLine > 0 && i % itemsPerLine == 0 && !sep.endsWith("\n")) {
					sb.append('\n');
				}
			}
			String item = getStringWhetherNull(items.get(i));
			sb.append(quote ? "\"" + item + "\"" : item);
		}
		return sb.toString();
	}

	/**
	 * 含有英文字母。
	 */
	public static boolean isContainCharacter(String text) {
		if (text == null) {
			return false;
		}
		for (char c : text.toCharArray()) {
			// Only ASCII letters count; full-width or accented letters do not.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 可以用作 Windows 文件名的一部分：不含 \ / : * ? " < > |（按键产生的控制字符不算）。
	 */
	public static boolean isWin32Valid(String text) {
		if (text == null) {
			return false;
		}
		for (char c : text.toCharArray()) {
			// Only the nine listed characters are checked, so an empty string passes.
			if (WIN32_INVALID_CHARS.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 清单编码的后三位（子目编码）：输入去空白后不足三位左补 '0'，多于三位取最后三位，如 "7" 为 "007"。
	 */
	public static String getListingSubCode(String value) {
		String text = getStringWhetherNull(value).trim();
		// "12345" gives "345", and an empty or null value gives "000".
		if (text.length() > 3) {
			return text.substring(text.length() - 3);
		}
		return fillLeftString(text, '0', 3);
	}

	/**
	 * null 或空白为 "0"，其他原样。
	 */
	public static String null2String0(String text) {
		return isStringEmptyOrNull(text) ? "0" : text;
	}

	/**
	 * null 或空白为 "0"，其他原样。
	 */
	public static String null2Str0(String text) {
		return null2String0(text);
	}

	/**
	 * null 为 "0"，其他为数的完整十进制形式（无指数）。
	 */
	public static String null2Str0(Double value) {
		return value == null ? "0" : formatDoubleValue(value.doubleValue());
	}

	/**
	 * 数的完整十进制形式（无指数）。
	 */
	public static String null2Str0(double value) {
		return formatDoubleValue(value);
	}

	/**
	 * 数的十进制形式：无指数、无末尾的 0，如 2.0 为 "2"，1.0E-5 为 "0.00001"；NaN 与无穷为 "0"。
	 */
	public static String formatDoubleValue(double value) {
		// Zero, including -0.0, returns "0" directly.
		if (Double.isNaN(value) || Double.isInfinite(value) || value == 0d) {
			return "0";
		}
		// Double.toString supplies the shortest decimal that reads back as the double, so 0.1
		// gives "0.1" rather than its exact binary value, and no rounding takes place.
		return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}

	/**
	 * 同 {@link #formatDoubleValue(double)}；null 为空串。
	 */
	public static String formatDoubleValue(Double value) {
		return value == null ? "" : formatDoubleValue(value.doubleValue());
	}

	/**
	 * 以默认小数位数（{@link #DEFAULT_DECIMAL}）四舍五入显示，去掉末尾的 0，如 2.0 为 "2"。
	 */
	public static String formatDecimalByDef(double value) {
		// Six places, so 1.23456789 gives "1.234568" and 2.0 gives "2".
		return FormatUtil.roundDecimal(value, DEFAULT_DECIMAL);
	}

	/**
	 * 同 {@link #formatDecimalByDef(double)}；null 为空串。
	 */
	public static String formatDecimalByDef(Number value) {
		return value == null ? "" : formatDecimalByDef(value.doubleValue());
	}

	/**
	 * 是数的字符串按 {@link #formatDecimalByDef(double)} 显示，其他原样。
	 */
	public static String formatDecimalByDef(String value) {
		// isDouble has already checked the text, so parseDouble here cannot throw; the trim
		// matches the one isDouble applies.
		return NumberUtil.isDouble(value) ? formatDecimalByDef(Double.parseDouble(value.trim())) : value;
	}

	/**
	 * 四舍五入到最多 3 位小数显示，去掉末尾的 0。
	 */
	public static String formatDecimalKeep3Digits(double value) {
		// For example, 1.2345 gives "1.235" and 2.5 gives "2.5".
		return FormatUtil.roundDecimal(value, 3);
	}

	/**
	 * 同 {@link #formatDecimalKeep3Digits(double)}；null 为空串。
	 */
	public static String formatDecimalKeep3Digits(Double value) {
		return value == null ? "" : formatDecimalKeep3Digits(value.doubleValue());
	}
}
