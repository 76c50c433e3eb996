/*
 * Normalizes expression text. getToken maps full-width and Chinese symbols to ASCII and
 * upper-cases the result, and fixExpression replaces a whole-word variable using a regex.
 */
package com.drametia.support.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表达式文字处理。
 */
public class ExpressionUtil {

	/** 全角或中文符号与其表达式写法 */
	private static final String[][] SYMBOLS = { { "（", "(" }, { "）", ")" }, { "＋", "+" }, { "－", "-" },
			{ "×", "*" }, { "＊", "*" }, { "÷", "/" }, { "／", "/" }, { "，", "," }, { "．", "." }, { "。", "." },
			{ "【", "[" }, { "】", "]" }, { "［", "[" }, { "］", "]" }, { "＝", "=" }, { "＜", "<" }, { "＞", ">" },
			{ "％", "%" }, { "　", " " } };

	private ExpressionUtil() {
	}

	/**
	 * 规整表达式：全角数字字母与中文符号换为半角写法，再转为大写。null 或空白原样返回。
	 * 例如 "（ｒｇｆ＋２）×1.5" 为 "(RGF+2)*1.5"。
	 */
	public static String getToken(String expr) {
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return expr;
		}
		String result = expr;
		// Table replacements run in array order before the character pass; they also cover
		// characters outside the full-width block, such as "×", "÷", "。" and the ideographic
		// space.
		for (String[] symbol : SYMBOLS) {
			result = result.replace(symbol[0], symbol[1]);
		}
		StringBuilder sb = new StringBuilder(result.length());
		for (char c : result.toCharArray()) {
			// 全角 ASCII（！到～）换为半角
			if (c >= '\uFF01' && c <= '\uFF5E') {
				// The full-width block U+FF01 to U+FF5E sits 0xFEE0 above ASCII, so 'ｒ' (U+FF52)
				// becomes 'r' (U+0072).
				c = (char) (c - 0xFEE0);
			}
			sb.append(c);
		}
		// Upper-casing comes last, so "rgf" and "ｒｇｆ" both end up as "RGF".
		return sb.toString().toUpperCase();
	}

	/**
	 * 把表达式中的变量 var（完整的一个词，不计大小写）换为 value，
	 * 如 fixExpression("QDL*2+QDLX", "QDL", "3") 为 "3*2+QDLX"。
	 */
	public static String fixExpression(String expr, String var, String value) {
		if (expr == null || StringUtil.isStringEmptyOrNull(var)) {
			return expr;
		}
		// The lookarounds require that no letter, digit, underscore or CJK ideograph sits on
		// either side, which leaves "QDLX" and "费QDL" alone; Pattern.quote makes characters such
		// as '.' in var literal.
		Pattern pattern = Pattern.compile("(?<![\\w\\u4e00-\\u9fa5])" + Pattern.quote(var) + "(?![\\w\\u4e00-\\u9fa5])",
				Pattern.CASE_INSENSITIVE);
		// quoteReplacement keeps '$' and '\' in value literal, and a null value removes the
		// variable.
		return pattern.matcher(expr).replaceAll(Matcher.quoteReplacement(value == null ? "" : value));
	}
}
