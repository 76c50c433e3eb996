/*
 * Resolves a report field name against a row object, one dot-separated step at a time. getProperty
 * tries a Map key, then a bean getter, then a declared field, then getValueByName.
 */
package com.drametia.mole.reportctrl.datasource;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 报表字段取值：按字段名从数据行取值。
 * <p>
 * 字段名可以是以“.”分隔的属性路径（如 owner.name），逐级取 Map 的键值、bean 属性或字段；
 * 取不到属性时，若对象提供 getValueByName(String)（费用项等按名称取值的对象），按名称取值。
 */
class FieldValueParser {

	private FieldValueParser() {
	}

	static Object getValue(Object data, String path) {
		if (data == null || path == null) {
			return null;
		}
		Object current = data;
		// For "owner.name", owner is read from data and name from that result; a null part stops
		// the walk with null.
		for (String name : path.split("\\.")) {
			if (current == null) {
				return null;
			}
			current = getProperty(current, name.trim());
		}
		return current;
	}

	private static Object getProperty(Object obj, String name) {
		if (obj instanceof Map) {
			// Map keys match exactly, and a missing key gives null with no further lookup.
			return ((Map<?, ?>) obj).get(name);
		}
		try {
			BeanInfo info = Introspector.getBeanInfo(obj.getClass());
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				// Property names match ignoring case, and the first descriptor with a getter wins.
				// A getter returning null gives null without trying the later steps.
				if (pd.getName().equalsIgnoreCase(name) && pd.getReadMethod() != null) {
					return pd.getReadMethod().invoke(obj);
				}
			}
		} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			// fall through to the field and the name lookup
		}
		// Fields match by exact name and are searched up to, but not including, Object; an access
		// failure stops the search.
		for (Class<?> cls = obj.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException | RuntimeException e) {
				break;
			}
		}
		try {
			// Only a public getValueByName(String) is found; if it is missing or fails, the value
			// is null.
			Method byName = obj.getClass().getMethod("getValueByName", String.class);
			return byName.invoke(obj, name);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			return null;
		}
	}
}
