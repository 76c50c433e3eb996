package com.drametia.support.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 标准 zip 格式的压缩服务，文件名以 UTF-8 编码。
 * <p>
 * 没有密码时用 Ant 的 zip 实现；有密码时各文件以 zip 的传统加密（PKWARE）加密，
 * 解压时以同一密码解密（密码不对时抛出 IOException）。
 */
public class BaseZipUtil implements ICompressService {

	/** 文件名的编码 */
	public static final String ENCODING = "UTF-8";

	private ICompressCommentService commentService;

	public BaseZipUtil() {
	}

	@Override
	public void setCommentService(ICompressCommentService commentService) {
		this.commentService = commentService;
	}

	@Override
	public ICompressCommentService getCommentService() {
		return commentService;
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
		if (password != null && !password.isEmpty()) {
			EncryptedZip.zip(srcFolder, zipFile, password, commentService == null ? null : commentService.getComment());
			return;
		}
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
			out.setEncoding(ENCODING);
			String comment = commentService == null ? null : commentService.getComment();
			if (comment != null) {
				out.setComment(comment);
			}
			addFolder(out, srcFolder, "");
		}
	}

	/**
	 * 把目录的内容加入压缩流，条目名以 prefix 开头（prefix 为空或以 "/" 结尾）。
	 */
	static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addFolder(out, file, name + "/");
			} else {
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(file.lastModified());
				out.putNextEntry(entry);
				try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	@Override
	public void unzip(File zipFile, File destFolder, String password) throws IOException {
		if (!destFolder.isDirectory() && !destFolder.mkdirs()) {
			throw new IOException("Cannot create folder " + destFolder.getPath());
		}
		if (password != null && !password.isEmpty()) {
			EncryptedZip.unzip(zipFile, destFolder, password);
			return;
		}
		String root = destFolder.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(zipFile, ENCODING)) {
			Enumeration<ZipEntry> entries = zip.getEntries();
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
				try (InputStream in = zip.getInputStream(entry);
						OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
					copy(in, out);
				}
				if (entry.getTime() > 0) {
					target.setLastModified(entry.getTime());
				}
			}
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
	}
}
