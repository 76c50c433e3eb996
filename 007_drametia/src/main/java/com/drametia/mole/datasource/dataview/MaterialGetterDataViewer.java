/*
 * Displays labour, material and machine rows. A field is read through a public instance method
 * getXxx(long), which receives the viewer's id as the scope of the totals. Fields with no such
 * method fall back to ordinary property lookup.
 */
package com.drametia.mole.datasource.dataview;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 人材机的取值显示器：数量、合价等按所属工程项（id）汇总的值，取自人材机按 id 取值的方法
 * （如 getQty(long)、getAllQty(long)、getTotalPrice(long)）。
 */
public class MaterialGetterDataViewer extends BaseItemGetterDataViewer {

	/** 汇总范围：所属工程项的 id */
	protected long id;

	/**
	 * 设置汇总范围（所属工程项的 id）
	 */
	public void setId(long id) {
		// The id starts as 0 until set. It must be set before the grid reads values, or the totals
		// are scoped to id 0.
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	protected Object getSimpleFieldValue(Object data, String fieldName) {
		// data must be non-null. The base viewer guarantees this at the top level and between the
		// segments of a dotted path. The method search uses reflection and runs on every value
		// read.
		Method byId = findIdGetter(data.getClass(), fieldName);
		if (byId != null) {
			try {
				// If invoking the method fails, the result is null; the ordinary property lookup
				// is not tried.
				return byId.invoke(data, Long.valueOf(id));
			} catch (ReflectiveOperationException e) {
				return null;
			}
		}
		return super.getSimpleFieldValue(data, fieldName);
	}

	/**
	 * 找字段按 id 取值的方法：getXxx(long)，不区分大小写
	 */
	private static Method findIdGetter(Class<?> cls, String fieldName) {
		// Field "qty" or "QTY" matches getQty(long). Methods must be public, non-static and
		// non-void, with a single primitive long parameter. If several case variants exist, the
		// first one returned by getMethods wins.
		String get = "get" + fieldName;
		for (Method m : cls.getMethods()) {
			if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == long.class
					&& m.getReturnType() != void.class && !Modifier.isStatic(m.getModifiers())
					&& m.getName().equalsIgnoreCase(get)) {
				return m;
			}
		}
		return null;
	}
}
