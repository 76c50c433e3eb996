/*
 * Reads and writes project files made of a plain header followed by the project archive in encoded
 * form. encryptProject writes the header and then passes the archive through encrypt.
 * decryptProjectContent skips the header length and passes the rest through decrypt. Subclasses
 * override only encrypt and decrypt, and the static copy helper is shared by them and by the
 * comment services.
 */
package com.drametia.mole.persistent.crypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.drametia.mole.persistent.inf.IProjectCrypt;

/**
 * 工程文件的内容区读写：工程文件 = 文件头（明文）+ 内容区（工程压缩包经加密后的字节）。
 * <p>
 * 本类用于早期版本的工程文件，内容区不加密；子类以各自的算法加密内容区（{@link #encrypt}、{@link #decrypt}）。
 */
public class BaseCrypt implements IProjectCrypt {

	/**
	 * Each copy uses a 64 KB buffer.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	public BaseCrypt() {
	}

	/**
	 * 写工程文件：先写文件头，再写加密后的工程压缩包
	 * 
	 * @param fileValues 文件头的字节（可为 null）
	 * @param srcFolder 工程压缩包
	 * @param desDst 工程文件
	 */
	@Override
	public void encryptProject(byte[] fileValues, File srcFolder, File desDst) throws IOException {
		if (srcFolder == null || !srcFolder.isFile()) {
			throw new IOException("工程压缩文件不存在：" + srcFolder);
		}
		// getAbsoluteFile makes sure a relative name still has a parent folder that can be
		// created.
		File parent = desDst.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// try-with-resources closes both files even if encrypt fails. The output is then partly
		// written and is not deleted.
		try (InputStream in = new BufferedInputStream(new FileInputStream(srcFolder));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(desDst))) {
			// With a null header the content starts at byte 0, so it must be read back with mode
			// 0.
			if (fileValues != null) {
				out.write(fileValues);
			}
			encrypt(in, out);
		}
	}

	/**
	 * 读工程文件的内容区：跳过文件头（mode 个字节），解密后写到 desDir
	 * 
	 * @param profile 工程文件
	 * @param mode 文件头的长度（内容区的字节偏移）
	 * @param desDir 解密出的工程压缩包
	 */
	@Override
	public void decryptProjectContent(File profile, int mode, File desDir) throws IOException {
		if (profile == null || !profile.isFile()) {
			throw new IOException("文件被删除，无法读取工程内容");
		}
		File parent = desDir.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (InputStream in = new BufferedInputStream(new FileInputStream(profile));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(desDir))) {
			// A negative mode is treated as 0, meaning no header.
			long skip = Math.max(0, mode);
			while (skip > 0) {
				// skip may skip fewer bytes than asked, so it is repeated. A result of 0 means the
				// file is shorter than the header (for example a 300-byte file with a 512-byte
				// header) and is reported as a parse failure.
				long n = in.skip(skip);
				if (n <= 0) {
					throw new IOException("工程文件解析失败。");
				}
				skip -= n;
			}
			decrypt(in, out);
		}
	}

	/**
	 * 加密：本类不加密，原样复制
	 */
	protected void encrypt(InputStream in, OutputStream out) throws IOException {
		copy(in, out);
	}

	/**
	 * 解密：本类不加密，原样复制
	 */
	protected void decrypt(InputStream in, OutputStream out) throws IOException {
		copy(in, out);
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		// Copies until read returns -1 at end of stream. The output is not flushed here; closing
		// the streams does that.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
