/*
 * Helpers for fastjson JSONObject. deepClone and cloneValue recurse into each other to copy nested
 * objects and arrays while sharing leaf values. get is a null-tolerant lookup. transJsonObject
 * converts every value to one class and collects the results in a ConcurrentHashMap.
 */
package org.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * fastjson {@link JSONObject} 的工具：深复制、取值与转换。
 * （放在 org.json 包中，与 org.json 库本身无关。）
 */
public class JSONObjectUtil {

	private JSONObjectUtil() {
	}

	/**
	 * 深复制：嵌套的 JSONObject 与 JSONArray 都复制，其他值（字符串、数、布尔）共用。null 为 null。
	 */
	public static JSONObject deepClone(JSONObject source) {
		if (source == null) {
			return null;
		}
		// The copy keeps insertion order only when the source's inner map is a LinkedHashMap; the
		// boolean asks fastjson for an ordered map.
		JSONObject result = new JSONObject(source.getInnerMap() instanceof LinkedHashMap);
		for (Map.Entry<String, Object> entry : source.entrySet()) {
			result.put(entry.getKey(), cloneValue(entry.getValue()));
		}
		return result;
	}

	private static Object cloneValue(Object value) {
		if (value instanceof JSONObject) {
			return deepClone((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray source = (JSONArray) value;
			// Presized to the source; items are cloned in order, so objects inside arrays are
			// copied as well.
			JSONArray result = new JSONArray(source.size());
			for (Object item : source) {
				result.add(cloneValue(item));
			}
			return result;
		}
		return value;
	}

	/**
	 * 取键 key 的值；对象为 null 或没有该键时为 null。
	 */
	public static Object get(JSONObject object, String key) {
		// A null key returns null without asking the object.
		if (object == null || key == null) {
			return null;
		}
		return object.get(key);
	}

	/**
	 * 把每个键的值转为 cls 类型，得到可并发访问的 Map；值为 null 的键不在结果中。
	 */
	public static <T> Map<String, T> transJsonObject(JSONObject object, Class<T> cls) {
		Map<String, T> result = new ConcurrentHashMap<String, T>();
		if (object == null) {
			return result;
		}
		for (String key : object.keySet()) {
			T value = object.getObject(key, cls);
			// ConcurrentHashMap rejects null values, so keys whose conversion gives null are
			// skipped instead of stored.
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}
}
