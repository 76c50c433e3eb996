package com.drametia.support.store.db.api;

import java.util.HashMap;
import java.util.Map;

/**
 * 存储的设置，名称到值。
 * <ul>
 * <li>{@value #COMPRESSION_ENABLED}：写出时是否压缩数据（"true"/"false"，默认 false）；</li>
 * <li>{@value #MMAP_DATA_ENABLED}：是否以内存映射读取（本实现总是整体读入内存，此项只记录）。</li>
 * </ul>
 */
public class Configuration {

	/** 是否压缩数据 */
	public static final String COMPRESSION_ENABLED = "compression.enabled";

	/** 是否以内存映射读取 */
	public static final String MMAP_DATA_ENABLED = "mmap.data.enabled";

	private final Map<String, String> values = new HashMap<String, String>();

	Configuration() {
	}

	public void set(String name, String value) {
		values.put(name, value);
	}

	String get(String name) {
		return values.get(name);
	}

	boolean getBoolean(String name) {
		return Boolean.parseBoolean(values.get(name));
	}
}
