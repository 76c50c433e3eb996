/*
 * Snapshots named fields of objects into a DynamicMemento and writes them back later, with the
 * field reads and writes done through ClassUtil. The collection form pairs each object with its
 * memento in a Tuples, and the matching restore walks that Tuples in the same order.
 */
package com.drametia.support.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/**
 * 备忘录工具：记下对象若干字段的值，撤销时写回。
 * <p>
 * 字段按名称直接读写（可声明在父类中），不经过 getter/setter。
 * 集合与 Map 字段记下的是内容的副本，写回时也写入副本，所以原集合之后的增删不影响备忘。
 */
public class MementoUtil {

	private MementoUtil() {
	}

	/**
	 * 记下一个对象的字段值。
	 */
	public static DynamicMemento memento(Object obj, List<String> fieldNames) {
		DynamicMemento memento = new DynamicMemento();
		if (obj == null || fieldNames == null) {
			return memento;
		}
		for (String fieldName : fieldNames) {
			// A repeated name overwrites its entry and keeps the position where it first appeared
			// in the LinkedHashMap.
			memento.values.put(fieldName, copyOf(ClassUtil.getFieldValue(fieldName, obj)));
		}
		return memento;
	}

	/**
	 * 记下每个对象的字段值。
	 * @return 对象与其备忘，按集合的顺序
	 */
	public static Tuples<Object, DynamicMemento> memento(Collection<?> objs, List<String> fieldNames) {
		Tuples<Object, DynamicMemento> result = Tuples.create();
		if (objs == null) {
			return result;
		}
		for (Object obj : objs) {
			result.add(obj, memento(obj, fieldNames));
		}
		return result;
	}

	/**
	 * 把备忘的字段值写回对象。
	 */
	public static void restore(Object obj, DynamicMemento memento) {
		if (obj == null || memento == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : memento.values.entrySet()) {
			// Copying again on restore keeps the stored collection separate from the one now in
			// the object, so the same memento can be restored more than once.
			ClassUtil.setValue(obj, entry.getKey(), copyOf(entry.getValue()));
		}
	}

	/**
	 * 把每个对象的备忘写回。
	 */
	public static void restore(Tuples<Object, DynamicMemento> mementos) {
		if (mementos == null) {
			return;
		}
		for (Tuple<Object, DynamicMemento> tuple : mementos) {
			restore(tuple.left(), tuple.right());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object copyOf(Object value) {
		// Copies are shallow: the elements are shared, so changes inside an element are not
		// undone.
		if (value instanceof List) {
			return new ArrayList((List) value);
		}
		// Any Set, sorted or ordered, comes back as a HashSet.
		if (value instanceof Set) {
			return new HashSet((Set) value);
		}
		// This test must come before the Map test, because a LinkedHashMap is also a Map and would
		// otherwise be copied into a HashMap and lose its order.
		if (value instanceof LinkedHashMap) {
			return new LinkedHashMap((Map) value);
		}
		if (value instanceof Map) {
			return new HashMap((Map) value);
		}
		return value;
	}

	/**
	 * 一个对象的备忘：字段名到值。
	 */
	public static class DynamicMemento {

		/**
		 * Entries stay in insertion order, so restore writes the fields in the order they were
		 * listed.
		 */
		private final Map<String, Object> values = new LinkedHashMap<String, Object>();

		@Override
		public String toString() {
			return values.toString();
		}
	}
}
