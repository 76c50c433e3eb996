package com.drametia.support.store.db.api;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * 存储的写出器：先收集键值对，{@link #close()} 时写出文件。同一键以最后一次为准。
 */
public class StoreWriter {

	private final File file;

	private final boolean compressed;

	private final Map<Object, Object> entries = new LinkedHashMap<Object, Object>();

	private boolean closed;

	StoreWriter(File file, Configuration config) {
		this.file = file;
		this.compressed = config != null && config.getBoolean(Configuration.COMPRESSION_ENABLED);
	}

	/**
	 * 写入一对键值；键与值可以是 String、Integer、Long、byte[]。
	 * @throws IllegalStateException 已关闭
	 */
	public synchronized void put(Object key, Object value) {
		if (closed) {
			throw new IllegalStateException("The store writer is closed");
		}
		if (key == null) {
			throw new IllegalArgumentException("The key is null");
		}
		StoreFormat.checkType(key);
		StoreFormat.checkType(value);
		entries.put(key, value);
	}

	/**
	 * 写出文件并关闭；再次调用不做什么。
	 * @throws UncheckedIOException 不能写文件
	 */
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		try (OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file))) {
			fileOut.write(StoreFormat.MAGIC);
			fileOut.write(compressed ? StoreFormat.FLAG_COMPRESSED : 0);
			DeflaterOutputStream deflater = compressed ? new DeflaterOutputStream(fileOut) : null;
			DataOutputStream out = new DataOutputStream(deflater != null ? deflater : fileOut);
			out.writeInt(entries.size());
			for (Map.Entry<Object, Object> entry : entries.entrySet()) {
				StoreFormat.write(out, entry.getKey());
				StoreFormat.write(out, entry.getValue());
			}
			out.flush();
			if (deflater != null) {
				deflater.finish();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + file.getPath(), e);
		}
	}
}
