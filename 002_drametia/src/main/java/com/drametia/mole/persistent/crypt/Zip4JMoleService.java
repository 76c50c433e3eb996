package com.drametia.mole.persistent.crypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.drametia.support.zip.ICompressCommentService;
import com.drametia.support.zip.ICompressService;

/**
 * 带密码的工程压缩包：zip 格式（文件名与注释以 UTF-8 编码），给出密码时每个条目的内容以 AES 加密
 * （密钥由密码经 PBKDF2 导出，条目内容前 16 字节为该条目的随机初始向量）。注释不加密，以便不解压读出工程概况。
 */
public class Zip4JMoleService implements ICompressService {

	private static final byte[] SALT = "Zip4JMoleService".getBytes(StandardCharsets.UTF_8);

	private static final int ITERATIONS = 10000;

	private static final int IV_LENGTH = 16;

	private ICompressCommentService commentService;

	@Override
	public void setCommentService(ICompressCommentService commentService) {
		this.commentService = commentService;
	}

	@Override
	public ICompressCommentService getCommentService() {
		return commentService;
	}

	private static boolean hasPassword(String password) {
		return password != null && !password.isEmpty();
	}

	private static SecretKey deriveKey(String password) throws IOException {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, 128)).getEncoded();
			return new SecretKeySpec(key, "AES");
		} catch (GeneralSecurityException e) {
			throw new IOException("压缩密钥生成失败：" + e.getLocalizedMessage(), e);
		}
	}

	private static Cipher createCipher(int mode, SecretKey key, byte[] iv) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("压缩加密初始化失败：" + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void zip(File srcFolder, File zipFile, String password) throws IOException {
		if (srcFolder == null || !srcFolder.isDirectory()) {
			throw new IOException("Not a folder: " + srcFolder);
		}
		File parent = zipFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent.getPath());
		}
		SecretKey key = hasPassword(password) ? deriveKey(password) : null;
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)),
				StandardCharsets.UTF_8)) {
			String comment = commentService == null ? null : commentService.getComment();
			if (comment != null) {
				out.setComment(comment);
			}
			addFolder(out, srcFolder, "", key);
		}
	}

	private static void addFolder(ZipOutputStream out, File folder, String prefix, SecretKey key) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		SecureRandom random = new SecureRandom();
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addFolder(out, file, name + "/", key);
				continue;
			}
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(file.lastModified());
			out.putNextEntry(entry);
			try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
				if (key == null) {
					BaseCrypt.copy(in, out);
				} else {
					byte[] iv = new byte[IV_LENGTH];
					random.nextBytes(iv);
					out.write(iv);
					CipherOutputStream cos = new CipherOutputStream(new NonClosingOutputStream(out),
							createCipher(Cipher.ENCRYPT_MODE, key, iv));
					BaseCrypt.copy(in, cos);
					cos.close();
				}
			}
			out.closeEntry();
		}
	}

	@Override
	public void unzip(File zipFile, File destFolder, String password) throws IOException {
		if (!destFolder.isDirectory() && !destFolder.mkdirs()) {
			throw new IOException("Cannot create folder " + destFolder.getPath());
		}
		SecretKey key = hasPassword(password) ? deriveKey(password) : null;
		String root = destFolder.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(zipFile, StandardCharsets.UTF_8)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destFolder, entry.getName());
				// 不解到目标目录之外
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("Bad entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File dir = target.getParentFile();
				if (dir != null && !dir.isDirectory()) {
					dir.mkdirs();
				}
				try (InputStream in = new BufferedInputStream(zip.getInputStream(entry));
						OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
					if (key == null) {
						BaseCrypt.copy(in, out);
					} else {
						byte[] iv = new byte[IV_LENGTH];
						int read = 0;
						while (read < IV_LENGTH) {
							int n = in.read(iv, read, IV_LENGTH - read);
							if (n < 0) {
								throw new IOException("压缩文件已损坏：" + entry.getName());
							}
							read += n;
						}
						try (CipherInputStream cis = new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE, key, iv))) {
							BaseCrypt.copy(cis, out);
						}
					}
				}
				if (entry.getTime() > 0) {
					target.setLastModified(entry.getTime());
				}
			}
		}
	}
}
