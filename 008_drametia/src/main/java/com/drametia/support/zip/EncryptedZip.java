package com.drametia.support.zip;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 以传统加密（{@link ZipCrypto}）写与读 zip 文件。文件名以 UTF-8 写出（标志位 11）；
 * 读取时没有该标志的文件名是合法的 UTF-8 时按 UTF-8，否则按 GBK 解码。不支持 zip64（单个文件与压缩文件须小于 4GB）。
 */
final class EncryptedZip {

	private static final int LOCAL_SIG = 0x04034b50;

	private static final int CENTRAL_SIG = 0x02014b50;

	private static final int END_SIG = 0x06054b50;

	private static final int FLAG_ENCRYPTED = 1;

	private static final int FLAG_DESCRIPTOR = 1 << 3;

	private static final int FLAG_UTF8 = 1 << 11;

	private static final int STORED = 0;

	private static final int DEFLATED = 8;

	private static final Charset FALLBACK_NAMES = Charset.forName("GBK");

	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptedZip() {
	}

	private static final class Entry {
		String name;
		int flags;
		int method;
		int dosTime;
		long crc;
		long compressedSize;
		long size;
		long offset;
		boolean directory;
	}

	/**
	 * 把目录的内容压为加密的 zip 文件。
	 */
	static void zip(File folder, File zipFile, String password, String comment) throws IOException {
		List<Entry> entries = new ArrayList<Entry>();
		try (CountingOutputStream out = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
			addFolder(out, entries, folder, "", password);
			long cdOffset = out.count;
			for (Entry entry : entries) {
				byte[] name = entry.name.getBytes(StandardCharsets.UTF_8);
				writeInt(out, CENTRAL_SIG);
				writeShort(out, 20);
				writeShort(out, 20);
				writeShort(out, entry.flags);
				writeShort(out, entry.method);
				writeInt(out, entry.dosTime);
				writeInt(out, (int) entry.crc);
				writeInt(out, (int) entry.compressedSize);
				writeInt(out, (int) entry.size);
				writeShort(out, name.length);
				writeShort(out, 0);
				writeShort(out, 0);
				writeShort(out, 0);
				writeShort(out, 0);
				writeInt(out, entry.directory ? 0x10 : 0);
				writeInt(out, (int) entry.offset);
				out.write(name);
			}
			long cdSize = out.count - cdOffset;
			byte[] commentBytes = comment == null ? new byte[0] : comment.getBytes(StandardCharsets.UTF_8);
			if (commentBytes.length > 0xFFFF || entries.size() > 0xFFFF || out.count > 0xFFFFFFFFL) {
				throw new IOException("The archive is too large");
			}
			writeInt(out, END_SIG);
			writeShort(out, 0);
			writeShort(out, 0);
			writeShort(out, entries.size());
			writeShort(out, entries.size());
			writeInt(out, (int) cdSize);
			writeInt(out, (int) cdOffset);
			writeShort(out, commentBytes.length);
			out.write(commentBytes);
		}
	}

	private static void addFolder(CountingOutputStream out, List<Entry> entries, File folder, String prefix,
			String password) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			Entry entry = new Entry();
			entry.offset = out.count;
			entry.dosTime = dosTime(file.lastModified());
			entry.flags = FLAG_UTF8;
			if (file.isDirectory()) {
				entry.name = prefix + file.getName() + "/";
				entry.directory = true;
				entry.method = STORED;
				writeLocalHeader(out, entry);
				entries.add(entry);
				addFolder(out, entries, file, entry.name, password);
				continue;
			}
			entry.name = prefix + file.getName();
			byte[] data = Files.readAllBytes(file.toPath());
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.crc = crc.getValue();
			entry.size = data.length;
			entry.method = DEFLATED;
			entry.flags |= FLAG_ENCRYPTED;
			byte[] compressed = deflate(data);
			byte[] body = new byte[12 + compressed.length];
			RANDOM.nextBytes(body);
			// 加密头的最后一字节为 CRC 的最高字节，解密时用来检查密码
			body[11] = (byte) (entry.crc >>> 24);
			System.arraycopy(compressed, 0, body, 12, compressed.length);
			new ZipCrypto(password).encrypt(body, 0, body.length);
			entry.compressedSize = body.length;
			if (entry.size > 0xFFFFFFFFL || entry.compressedSize > 0xFFFFFFFFL) {
				throw new IOException("File too large: " + file.getPath());
			}
			writeLocalHeader(out, entry);
			out.write(body);
			entries.add(entry);
		}
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		try {
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
			byte[] buffer = new byte[16 * 1024];
			while (!deflater.finished()) {
				int n = deflater.deflate(buffer);
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	private static void writeLocalHeader(OutputStream out, Entry entry) throws IOException {
		byte[] name = entry.name.getBytes(StandardCharsets.UTF_8);
		writeInt(out, LOCAL_SIG);
		writeShort(out, 20);
		writeShort(out, entry.flags);
		writeShort(out, entry.method);
		writeInt(out, entry.dosTime);
		writeInt(out, (int) entry.crc);
		writeInt(out, (int) entry.compressedSize);
		writeInt(out, (int) entry.size);
		writeShort(out, name.length);
		writeShort(out, 0);
		out.write(name);
	}

	/**
	 * 把 zip 文件解到目录；加密的条目以密码解密。
	 * @throws IOException 格式不对、密码不对或数据校验不符
	 */
	static void unzip(File zipFile, File destFolder, String password) throws IOException {
		String root = destFolder.getCanonicalPath() + File.separator;
		try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
			for (Entry entry : readCentral(raf)) {
				File target = new File(destFolder, entry.name);
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("Bad entry " + entry.name);
				}
				if (entry.directory) {
					target.mkdirs();
					continue;
				}
				byte[] data = readEntry(raf, entry, password);
				File dir = target.getParentFile();
				if (dir != null && !dir.isDirectory()) {
					dir.mkdirs();
				}
				try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
					out.write(data);
				}
			}
		}
	}

	private static List<Entry> readCentral(RandomAccessFile raf) throws IOException {
		long length = raf.length();
		long end = -1;
		for (long pos = length - 22; pos >= Math.max(0, length - 22 - 0xFFFF); pos--) {
			raf.seek(pos);
			if (readInt(raf) == END_SIG) {
				end = pos;
				break;
			}
		}
		if (end < 0) {
			throw new IOException("Not a zip file");
		}
		raf.seek(end + 10);
		int count = readShort(raf);
		raf.seek(end + 16);
		long cdOffset = readInt(raf) & 0xFFFFFFFFL;
		List<Entry> entries = new ArrayList<Entry>(count);
		raf.seek(cdOffset);
		for (int i = 0; i < count; i++) {
			if (readInt(raf) != CENTRAL_SIG) {
				throw new IOException("Bad central directory");
			}
			Entry entry = new Entry();
			readShort(raf);
			readShort(raf);
			entry.flags = readShort(raf);
			entry.method = readShort(raf);
			entry.dosTime = readInt(raf);
			entry.crc = readInt(raf) & 0xFFFFFFFFL;
			entry.compressedSize = readInt(raf) & 0xFFFFFFFFL;
			entry.size = readInt(raf) & 0xFFFFFFFFL;
			int nameLength = readShort(raf);
			int extraLength = readShort(raf);
			int commentLength = readShort(raf);
			raf.skipBytes(8);
			entry.offset = readInt(raf) & 0xFFFFFFFFL;
			byte[] name = new byte[nameLength];
			raf.readFully(name);
			raf.skipBytes(extraLength + commentLength);
			entry.name = decodeName(name, (entry.flags & FLAG_UTF8) != 0);
			entry.directory = entry.name.endsWith("/");
			entries.add(entry);
		}
		return entries;
	}

	private static String decodeName(byte[] name, boolean utf8) {
		if (utf8) {
			return new String(name, StandardCharsets.UTF_8);
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
					.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
					.decode(java.nio.ByteBuffer.wrap(name)).toString();
		} catch (java.nio.charset.CharacterCodingException e) {
			return new String(name, FALLBACK_NAMES);
		}
	}

	private static byte[] readEntry(RandomAccessFile raf, Entry entry, String password) throws IOException {
		raf.seek(entry.offset);
		if (readInt(raf) != LOCAL_SIG) {
			throw new IOException("Bad local header of " + entry.name);
		}
		raf.seek(entry.offset + 26);
		int nameLength = readShort(raf);
		int extraLength = readShort(raf);
		raf.seek(entry.offset + 30 + nameLength + extraLength);
		if (entry.compressedSize > Integer.MAX_VALUE) {
			throw new IOException("Entry too large: " + entry.name);
		}
		byte[] body = new byte[(int) entry.compressedSize];
		raf.readFully(body);
		int start = 0;
		if ((entry.flags & FLAG_ENCRYPTED) != 0) {
			if (password == null || password.isEmpty() || body.length < 12) {
				throw new IOException("Password required for " + entry.name);
			}
			new ZipCrypto(password).decrypt(body, 0, body.length);
			int check = (entry.flags & FLAG_DESCRIPTOR) != 0 ? (entry.dosTime >>> 8) & 0xFF : (int) (entry.crc >>> 24);
			if ((body[11] & 0xFF) != check) {
				throw new IOException("Wrong password for " + entry.name);
			}
			start = 12;
		}
		byte[] data;
		if (entry.method == STORED) {
			data = java.util.Arrays.copyOfRange(body, start, body.length);
		} else if (entry.method == DEFLATED) {
			data = inflate(body, start, entry.size);
		} else {
			throw new IOException("Unsupported compression method " + entry.method + " of " + entry.name);
		}
		CRC32 crc = new CRC32();
		crc.update(data);
		if (crc.getValue() != entry.crc) {
			throw new IOException("CRC error in " + entry.name);
		}
		return data;
	}

	private static byte[] inflate(byte[] body, int start, long size) throws IOException {
		Inflater inflater = new Inflater(true);
		try {
			inflater.setInput(body, start, body.length - start);
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(Math.max(size, 64), Integer.MAX_VALUE));
			byte[] buffer = new byte[16 * 1024];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException("Bad compressed data", e);
		} finally {
			inflater.end();
		}
	}

	private static int dosTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		int year = Math.max(1980, c.get(Calendar.YEAR));
		return ((year - 1980) << 25) | ((c.get(Calendar.MONTH) + 1) << 21) | (c.get(Calendar.DAY_OF_MONTH) << 16)
				| (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) >> 1);
	}

	private static void writeShort(OutputStream out, int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >>> 8) & 0xFF);
	}

	private static void writeInt(OutputStream out, int v) throws IOException {
		writeShort(out, v & 0xFFFF);
		writeShort(out, (v >>> 16) & 0xFFFF);
	}

	private static int readShort(RandomAccessFile raf) throws IOException {
		int b0 = raf.read();
		int b1 = raf.read();
		if ((b0 | b1) < 0) {
			throw new IOException("Unexpected end of zip file");
		}
		return b0 | (b1 << 8);
	}

	private static int readInt(RandomAccessFile raf) throws IOException {
		return readShort(raf) | (readShort(raf) << 16);
	}

	private static final class CountingOutputStream extends java.io.FilterOutputStream {
		long count;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}
	}
}
