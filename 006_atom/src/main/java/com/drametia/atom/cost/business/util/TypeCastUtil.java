/*
 * Filters a list down to the items that are instances of a given class and returns them cast, in
 * order, in a new list; a null class or a null or empty list gives an empty list.
 */
package com.drametia.atom.cost.business.util;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>类描述 </b>:
 * <p>
 * <b>功能描述：</b>类型转换与过滤工具
 *
 */
public class TypeCastUtil {

	public static <T, E extends T> List<E> filterAndCastToType(List<T> items, Class<E> type) {
		List<E> list = new ArrayList<>();
		if (type == null || items == null || items.isEmpty()) {
			return list;
		}
		for (T item : items) {
			if (type.isInstance(item)) {
				E e = type.cast(item);
				list.add(e);
			}
		}
		return list;
	}

}
