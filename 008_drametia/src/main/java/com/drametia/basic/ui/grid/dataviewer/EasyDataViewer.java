/*
 * Adds writing to the reflective reads of AbstractDataViewer. setFieldValue resolves the object
 * that owns the last part of a dotted path and finds a one-argument setter with findSetter, or
 * else a non-final field. It converts the editor's value to the target type with convert and
 * writes only when the converted value differs from the current one. It returns ROW after a write,
 * and NONE when nothing changed, the owner is null, or the conversion or the write throws.
 */
package com.drametia.basic.ui.grid.dataviewer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 简单数据显示器：读取同 {@link AbstractDataViewer}，写回时按字段名调用对象的 setXxx 方法
 * （找不到方法时直接写同名属性），编辑器给出的文字转换为属性的类型。字段名不区分大小写。
 */
public class EasyDataViewer extends AbstractDataViewer {

	/**
	 * 按字段名写回；字段名为属性路径时写最后一段所在的对象
	 */
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
		if (obj == null || fieldName == null || fieldName.length() == 0) {
			return RefreshType.NONE;
		}
		Object owner = obj;
		String name = fieldName;
		int dot = fieldName.lastIndexOf('.');
		// For a.b.c the owner is the value of a.b and only c is written. Because the test is dot >
		// 0, a leading dot keeps the whole name as the field name.
		if (dot > 0) {
			owner = getFieldValue(obj, fieldName.substring(0, dot));
			name = fieldName.substring(dot + 1);
			if (owner == null) {
				return RefreshType.NONE;
			}
		}
		try {
			Method setter = findSetter(owner.getClass(), name);
			if (setter != null) {
				Object old = readProperty(owner, name);
				Object converted = convert(value, setter.getParameterTypes()[0]);
				if (equalsValue(old, converted)) {
					return RefreshType.NONE;
				}
				if (!setter.canAccess(owner)) {
					setter.setAccessible(true);
				}
				setter.invoke(owner, converted);
				return RefreshType.ROW;
			}
			Field field = findField(owner.getClass(), name);
			if (field != null && !Modifier.isFinal(field.getModifiers())) {
				Object converted = convert(value, field.getType());
				if (equalsValue(field.get(owner), converted)) {
					return RefreshType.NONE;
				}
				field.set(owner, converted);
				return RefreshType.ROW;
			}
		} catch (Exception e) {
			// 值不能转换为属性的类型或写入出错：不写回
			return RefreshType.NONE;
		}
		return RefreshType.NONE;
	}

	private static boolean equalsValue(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 找字段的写方法：setXxx，不区分大小写，一个参数
	 */
	protected static Method findSetter(Class<?> cls, String fieldName) {
		String set = "set" + fieldName;
		// For a field named isActive, setActive is accepted as a fallback when no setIsActive
		// exists.
		String setIs = fieldName.length() > 2 && fieldName.toLowerCase().startsWith("is")
				? "set" + fieldName.substring(2) : null;
		Method found = null;
		for (Method m : cls.getMethods()) {
			if (m.getParameterTypes().length != 1 || Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			if (m.getName().equalsIgnoreCase(set)) {
				return m;
			}
			if (found == null && setIs != null && m.getName().equalsIgnoreCase(setIs)) {
				found = m;
			}
		}
		return found;
	}

	/**
	 * 把编辑器给出的值转换为属性的类型；文本转数值、布尔
	 */
	protected static Object convert(Object value, Class<?> type) {
		if (value == null) {
			// A null for a primitive type goes through the empty-text branch and becomes that
			// type's zero; for example, null gives 0 for int and false for boolean.
			return type.isPrimitive() ? convert("", type) : null;
		}
		if (type.isInstance(value)) {
			return value;
		}
		String text = String.valueOf(value).trim();
		if (type == String.class) {
			// Strings keep the untrimmed text; only the other conversions use the trimmed text.
			return String.valueOf(value);
		}
		if (type == double.class || type == Double.class) {
			return text.length() == 0 ? (type.isPrimitive() ? 0.0 : null) : Double.valueOf(text);
		}
		if (type == float.class || type == Float.class) {
			return text.length() == 0 ? (type.isPrimitive() ? 0f : null) : Float.valueOf(text);
		}
		if (type == int.class || type == Integer.class) {
			// int and long are parsed through BigDecimal, so text like 12.7 is accepted and
			// truncated to 12. short is not, so the same text throws and the write is skipped.
			return text.length() == 0 ? (type.isPrimitive() ? 0 : null) : Integer.valueOf(new java.math.BigDecimal(text).intValue());
		}
		if (type == long.class || type == Long.class) {
			return text.length() == 0 ? (type.isPrimitive() ? 0L : null) : Long.valueOf(new java.math.BigDecimal(text).longValue());
		}
		if (type == short.class || type == Short.class) {
			return text.length() == 0 ? (type.isPrimitive() ? (short) 0 : null) : Short.valueOf(text);
		}
		if (type == boolean.class || type == Boolean.class) {
			// Only true in any letter case, 1 or 是 give true. Any other text, including empty
			// text, gives false rather than an error.
			return Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text) || "是".equals(text));
		}
		if (type == java.math.BigDecimal.class) {
			return text.length() == 0 ? null : new java.math.BigDecimal(text);
		}
		if (type == java.util.Date.class) {
			if (text.length() == 0) {
				return null;
			}
			// Patterns are tried from longest to shortest with strict parsing, and the whole text
			// must be consumed. So text holding only a year and a month fails the first two
			// patterns and matches only yyyy-MM.
			for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM" }) {
				try {
					java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
					format.setLenient(false);
					java.text.ParsePosition pos = new java.text.ParsePosition(0);
					java.util.Date date = format.parse(text, pos);
					if (date == null || pos.getIndex() != text.length()) {
						throw new java.text.ParseException(text, pos.getIndex());
					}
					return date;
				} catch (java.text.ParseException e) {
					// 试下一个格式
				}
			}
			throw new IllegalArgumentException(text);
		}
		if (type.isEnum()) {
			for (Object c : type.getEnumConstants()) {
				// An enum constant matches by its name or by its toString text, both compared
				// exactly.
				if (((Enum<?>) c).name().equals(text) || c.toString().equals(text)) {
					return c;
				}
			}
			throw new IllegalArgumentException(text);
		}
		throw new IllegalArgumentException("can't convert " + value.getClass() + " to " + type);
	}
}
