/*
 * Null-tolerant collection helpers. Most of them return a new mutable list, set or map rather than
 * a view, and treat null input as empty. The property-reading methods call
 * ClassUtil.getPropertyValue and filter the results by type. split is the counterpart of
 * StringUtil.join through DEFAULT_SEPARATOR.
 */
package com.drametia.support.tools;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.drametia.support.tuple.Tuples;

/**
 * 集合工具：判空、创建、转换、按字段取值。
 */
public class CollectionUtil {

	/** {@link #split(String)} 与 {@link StringUtil#join(List)} 使用的分隔符 */
	public static final String DEFAULT_SEPARATOR = ",";

	private CollectionUtil() {
	}

	/**
	 * 集合为 null 或没有元素。
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * 数组为 null 或长度为 0。
	 */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * Map 为 null 或没有元素。
	 */
	public static boolean isMapEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * 二元组列表为 null 或没有元素。
	 */
	public static boolean isTuplesEmpty(Tuples<?, ?> tuples) {
		return tuples == null || tuples.isEmpty();
	}

	/**
	 * 以给出的元素创建可修改的列表。
	 */
	@SafeVarargs
	public static <T> List<T> createList(T... items) {
		List<T> list = new ArrayList<T>();
		// A null varargs array, as in createList((Object[]) null), gives an empty list.
		if (items != null) {
			for (T item : items) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * 以给出的元素创建可修改的列表（同 {@link #createList(Object...)}）。
	 */
	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		return createList(items);
	}

	/**
	 * 以给出的元素创建可修改的集合，保持加入的顺序，重复的元素只留一个。
	 */
	@SafeVarargs
	public static <T> Set<T> createSet(T... items) {
		Set<T> set = new LinkedHashSet<T>();
		if (items != null) {
			for (T item : items) {
				set.add(item);
			}
		}
		return set;
	}

	/**
	 * 创建空的 Map，按加入的顺序遍历。
	 */
	public static <K, V> Map<K, V> createMap() {
		return new LinkedHashMap<K, V>();
	}

	/**
	 * 把子类型元素的列表看作父类型元素的列表（新列表，元素相同）。
	 */
	public static <T> List<T> castUp(List<? extends T> list, Class<T> cls) {
		// The list is copied, so later changes to either list don't show in the other; cls only
		// fixes T.
		List<T> result = new ArrayList<T>();
		if (list != null) {
			result.addAll(list);
		}
		return result;
	}

	/**
	 * 取出列表中是 cls 实例的元素，转为 cls 类型的新列表；其他元素不在结果中。
	 */
	public static <T> List<T> castDown(List<?> list, Class<T> cls) {
		List<T> result = new ArrayList<T>();
		if (list != null) {
			for (Object item : list) {
				if (cls.isInstance(item)) {
					result.add(cls.cast(item));
				}
			}
		}
		return result;
	}

	/**
	 * 倒序的新列表；null 为空列表。
	 */
	public static <T> List<T> reverseList(List<T> list) {
		List<T> result = new ArrayList<T>();
		if (list != null) {
			result.addAll(list);
			java.util.Collections.reverse(result);
		}
		return result;
	}

	/**
	 * 列表转为 cls 类型的数组。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(List<? extends T> list, Class<T> cls) {
		int size = list == null ? 0 : list.size();
		T[] array = (T[]) Array.newInstance(cls, size);
		// For size 0 the new empty array is returned without touching list, which may be null.
		// Otherwise the array has exactly list.size() slots, so toArray fills it instead of
		// allocating another.
		return size == 0 ? array : list.toArray(array);
	}

	/**
	 * 下标在列表范围内。
	 */
	public static boolean checkListIndex(List<?> list, int index) {
		return list != null && index >= 0 && index < list.size();
	}

	/**
	 * 下标在数组范围内。
	 */
	public static boolean checkArrayIndex(Object[] array, int index) {
		return array != null && index >= 0 && index < array.length;
	}

	/**
	 * 按前 count 位比较两个拆开的版本号：first 不低于 second 时为 true（两数组都至少有 count 个元素）。
	 * 逐位比较，第一处不同的位决定结果；两位都是整数时按数值比较，否则按字符串比较。
	 * 例如 "9.10" 拆开后与 {"9", "7"} 比较前 2 位为 true，与 {"10", "0"} 比较为 false，"9.7.1" 与 {"9", "7"} 为 true。
	 */
	public static boolean compareStringArray(String[] first, String[] second, int count) {
		if (first == null || second == null || first.length < count || second.length < count) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			int result;
			try {
				// Numbers are compared first, so "10" ranks above "9". A part that isn't an
				// integer, or a null element, falls back to string comparison with null read as
				// "null"; for example "9a" against "9b" gives false.
				result = Integer.compare(Integer.parseInt(first[i].trim()), Integer.parseInt(second[i].trim()));
			} catch (NumberFormatException | NullPointerException e) {
				result = String.valueOf(first[i]).compareTo(String.valueOf(second[i]));
			}
			if (result != 0) {
				// The first position that differs decides, and later positions are not examined.
				return result > 0;
			}
		}
		// All count positions equal counts as "not lower", hence true.
		return true;
	}

	/**
	 * 任一参数为 null。
	 */
	public static boolean hasNull(Object... objects) {
		// A single null passed in place of the whole array lands here.
		if (objects == null) {
			return true;
		}
		for (Object object : objects) {
			if (object == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 值为 value 的第一个键，没有时为 null。
	 */
	public static <K, V> K getMapKey(Map<K, V> map, V value) {
		if (map == null) {
			return null;
		}
		// When several keys hold value, the first one in the map's iteration order is returned;
		// Objects.equals lets a null value find a key mapped to null.
		for (Map.Entry<K, V> entry : map.entrySet()) {
			if (Objects.equals(entry.getValue(), value)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * 以 {@link #DEFAULT_SEPARATOR} 拆分字符串为可修改的列表，是 {@link StringUtil#join(List)} 的逆操作。
	 * null 或空串得到空列表。
	 */
	public static List<String> split(String text) {
		List<String> result = new ArrayList<String>();
		if (text == null || text.isEmpty()) {
			return result;
		}
		// Limit -1 keeps trailing empty items, so "a,,b," gives ["a", "", "b", ""].
		for (String item : text.split(DEFAULT_SEPARATOR, -1)) {
			result.add(item);
		}
		return result;
	}

	/**
	 * 取列表中每个元素的字段值（先找 getter，再找字段），转为 cls 类型的列表。
	 * null 元素和不是 cls 实例的值不在结果中。
	 */
	public static <T> List<T> getFieldList(List<?> list, String fieldName, Class<T> cls) {
		List<T> result = new ArrayList<T>();
		if (list == null) {
			return result;
		}
		for (Object item : list) {
			if (item == null) {
				continue;
			}
			// A missing property gives null, which isInstance rejects, so such items drop out
			// without an error.
			Object value = ClassUtil.getPropertyValue(item, fieldName);
			if (cls.isInstance(value)) {
				result.add(cls.cast(value));
			}
		}
		return result;
	}

	/**
	 * 取集合中每个元素按属性路径（如 "mate.name"）得到的值，转为 cls 类型的列表。
	 * 路径中途为 null 的元素和不是 cls 实例的值不在结果中。
	 */
	public static <T> List<T> extractCollectFieldValues(Collection<?> collection, String path, Class<T> cls) {
		List<T> result = new ArrayList<T>();
		if (collection == null) {
			return result;
		}
		for (Object item : collection) {
			Object value = item;
			// Each segment reads from the previous result, so "mate.name" reads item's mate and
			// then its name. A null midway breaks the loop, and that null is filtered out below.
			for (String name : path.split("\\.")) {
				if (value == null) {
					break;
				}
				value = ClassUtil.getPropertyValue(value, name);
			}
			if (cls.isInstance(value)) {
				result.add(cls.cast(value));
			}
		}
		return result;
	}
}
