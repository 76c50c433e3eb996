/*
 * Converts editor text to a value of a requested type, picking the conversion by comparing the
 * type with a fixed set of classes in order. A String, Object or null type returns the text
 * untouched, untrimmed. For other types the text is trimmed first, and blank or "null" text gives
 * a primitive default or null.
 */
package com.drametia.basic.ui.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 把文本转换为指定类型的值（表格编辑时把输入的文字转为属性的类型）。
 */
public class ClassConverterUtil {

	private ClassConverterUtil() {
	}

	/**
	 * 把文本转换为指定类型
	 * 
	 * @param type  目标类型：字符串、数值（含基本类型）、布尔、字符或枚举
	 * @param value 文本
	 * @return 转换后的值；文本为 null 或“null”时，基本类型给出 0/false，其他类型给出 null
	 * @throws NumberFormatException    文本不是合法的数值
	 * @throws IllegalArgumentException 不支持的类型或不存在的枚举名
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convertFromString(Class<?> type, String value) {
		if (type == null || type == String.class || type == Object.class) {
			return value;
		}
		String str = value == null ? null : value.trim();
		// The "null" test is case-sensitive after trimming, so " null " counts as empty but "NULL"
		// does not.
		boolean empty = str == null || str.isEmpty() || "null".equals(str);
		if (empty) {
			return type.isPrimitive() ? defaultValue(type) : null;
		}
		if (type == Double.class || type == double.class) {
			return Double.valueOf(str);
		}
		if (type == Integer.class || type == int.class) {
			// Going through BigDecimal accepts "3.0" and "1e2" (3 and 100). "3.5", or a value
			// outside the int range, throws ArithmeticException rather than NumberFormatException.
			return Integer.valueOf(new BigDecimal(str).intValueExact());
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(new BigDecimal(str).longValueExact());
		}
		if (type == Float.class || type == float.class) {
			// Float and Double parse the text directly, so "1e2" and "NaN" are accepted.
			return Float.valueOf(str);
		}
		if (type == Short.class || type == short.class) {
			return Short.valueOf(new BigDecimal(str).shortValueExact());
		}
		if (type == Byte.class || type == byte.class) {
			return Byte.valueOf(new BigDecimal(str).byteValueExact());
		}
		if (type == Boolean.class || type == boolean.class) {
			// Only "true" in any case, "1" or "是" give true; any other text, such as "yes", gives
			// false.
			return Boolean.valueOf("true".equalsIgnoreCase(str) || "1".equals(str) || "是".equals(str));
		}
		if (type == Character.class || type == char.class) {
			// Only the first character is kept: "abc" gives 'a'.
			return Character.valueOf(str.charAt(0));
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(str);
		}
		if (type == BigInteger.class) {
			return new BigInteger(str);
		}
		if (type.isEnum()) {
			// The enum name must match exactly, case included; an unknown name throws
			// IllegalArgumentException.
			return Enum.valueOf((Class<? extends Enum>) type, str);
		}
		throw new IllegalArgumentException("不支持的类型：" + type.getName());
	}

	/**
	 * Called only for primitive types. int is the fallback at the end, because every other
	 * primitive is matched above.
	 */
	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == char.class) {
			return Character.valueOf('\0');
		}
		if (type == double.class) {
			return Double.valueOf(0);
		}
		if (type == float.class) {
			return Float.valueOf(0);
		}
		if (type == long.class) {
			return Long.valueOf(0);
		}
		if (type == short.class) {
			return Short.valueOf((short) 0);
		}
		if (type == byte.class) {
			return Byte.valueOf((byte) 0);
		}
		return Integer.valueOf(0);
	}
}
