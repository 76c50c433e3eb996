package com.drametia.support.store.db.api;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

/**
 * 存储的读取器：打开时把文件中的键值对全部读入。
 */
public class StoreReader {

	private Map<Object, Object> entries;

	StoreReader(File file, Configuration config) {
		try (InputStream fileIn = new BufferedInputStream(new FileInputStream(file))) {
			byte[] magic = new byte[StoreFormat.MAGIC.length];
			int flag;
			if (fileIn.read(magic) != magic.length || !Arrays.equals(magic, StoreFormat.MAGIC)
					|| (flag = fileIn.read()) < 0) {
				throw new IOException("Not a store file");
			}
			InputStream body = (flag & StoreFormat.FLAG_COMPRESSED) != 0 ? new InflaterInputStream(fileIn) : fileIn;
			DataInputStream in = new DataInputStream(body);
			int count = in.readInt();
			entries = new HashMap<Object, Object>();
			for (int i = 0; i < count; i++) {
				Object key = StoreFormat.read(in);
				entries.put(key, StoreFormat.read(in));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file.getPath(), e);
		}
	}

	private Map<Object, Object> entries() {
		if (entries == null) {
			throw new IllegalStateException("The store reader is closed");
		}
		return entries;
	}

	/**
	 * 键的值；没有该键时为 null。
	 */
	public Object get(Object key) {
		return entries().get(key);
	}

	/**
	 * 键的字符串值；没有该键时为 null。
	 */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * 键的整数值。
	 * @throws NotFoundException 没有该键
	 */
	public int getInt(String key) throws NotFoundException {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				throw new NotFoundException(key);
			}
		}
		throw new NotFoundException(key);
	}

	/**
	 * 关闭，释放读入的数据。
	 */
	public void close() {
		entries = null;
	}
}
