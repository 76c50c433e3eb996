package com.drametia.support.store.db.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 存储文件的格式：文件头 "CDB1"、一个标志字节（1 为之后的数据经 Deflate 压缩）、
 * 然后是条目数和逐个的键、值；键与值各以一个类型字节开头。
 */
final class StoreFormat {

	static final byte[] MAGIC = { 'C', 'D', 'B', '1' };

	static final int FLAG_COMPRESSED = 1;

	private static final byte TYPE_STRING = 1;

	private static final byte TYPE_INT = 2;

	private static final byte TYPE_LONG = 3;

	private static final byte TYPE_BYTES = 4;

	private static final byte TYPE_NULL = 0;

	private StoreFormat() {
	}

	static void checkType(Object value) {
		if (value != null && !(value instanceof String) && !(value instanceof Integer) && !(value instanceof Long)
				&& !(value instanceof byte[])) {
			throw new IllegalArgumentException("Unsupported type " + value.getClass().getName());
		}
	}

	static void write(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(TYPE_NULL);
		} else if (value instanceof String) {
			byte[] bytes = ((String) value).getBytes("UTF-8");
			out.writeByte(TYPE_STRING);
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (value instanceof Integer) {
			out.writeByte(TYPE_INT);
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte(TYPE_LONG);
			out.writeLong((Long) value);
		} else {
			byte[] bytes = (byte[]) value;
			out.writeByte(TYPE_BYTES);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	static Object read(DataInputStream in) throws IOException {
		byte type = in.readByte();
		switch (type) {
		case TYPE_NULL:
			return null;
		case TYPE_STRING: {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return new String(bytes, "UTF-8");
		}
		case TYPE_INT:
			return in.readInt();
		case TYPE_LONG:
			return in.readLong();
		case TYPE_BYTES: {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		}
		default:
			throw new IOException("Bad type " + type);
		}
	}
}
