/*
 * Implements the compression service with zip4j, using UTF-8 entry names in both directions. zip
 * builds a whole folder into a fresh archive, optionally encrypted and commented. unzip extracts
 * an archive into a folder. The comment service is read at each zip call, so a comment object set
 * on it before zipping ends up in that archive. zipFolder is also called directly by AZipUtil with
 * no password and no comment.
 */
package com.drametia.support.zip;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * 标准 zip 格式的压缩服务（zip4j），文件名以 UTF-8 编码。
 * <p>
 * 有密码时各文件以 zip 的传统加密（PKWARE）加密，解压时以同一密码解密（密码不对时抛出 IOException）。
 */
public class BaseZipUtil implements ICompressService {

	/**
	 * Source of the archive comment; while null, zip writes no comment.
	 */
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

	/**
	 * 有密码时条目的加密方式
	 */
	protected EncryptionMethod getEncryptionMethod() {
		// Used only when a non-empty password is given; a subclass can override it to choose
		// another method.
		return EncryptionMethod.ZIP_STANDARD;
	}

	@Override
	public void zip(File srcFolder, File zipFile, String password) throws IOException {
		if (srcFolder == null || !srcFolder.isDirectory()) {
			throw new IOException("Not a folder: " + srcFolder);
		}
		// Entries are always relative to the folder here, because includeFolder is false.
		zipFolder(srcFolder, zipFile, false, password, getEncryptionMethod(),
				commentService == null ? null : commentService.getComment());
	}

	/**
	 * 把目录压为 zipFile（已有的文件被替换）
	 * 
	 * @param includeFolder 条目是否以目录本身的名称开头（false 时条目路径相对于该目录）
	 * @param password 密码，null 或空串为不加密
	 * @param comment 压缩文件注释，可为 null
	 */
	static void zipFolder(File folder, File zipFile, boolean includeFolder, String password, EncryptionMethod method,
			String comment) throws IOException {
		File parent = zipFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent.getPath());
		}
		// The old archive is deleted first so zip4j builds a new one instead of adding entries to
		// the existing file.
		if (zipFile.exists() && !zipFile.delete()) {
			throw new IOException("Cannot replace " + zipFile.getPath());
		}
		// An empty password counts as none, so "" never produces an encrypted archive.
		boolean encrypt = password != null && !password.isEmpty();
		try (ZipFile zip = new ZipFile(zipFile, encrypt ? password.toCharArray() : null)) {
			zip.setCharset(StandardCharsets.UTF_8);
			ZipParameters parameters = new ZipParameters();
			parameters.setIncludeRootFolder(includeFolder);
			if (encrypt) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(method);
			}
			zip.addFolder(folder, parameters);
			// The comment is set after addFolder, once the archive file exists on disk.
			if (comment != null) {
				zip.setComment(comment);
			}
		}
	}

	@Override
	public void unzip(File zipFile, File destFolder, String password) throws IOException {
		// Missing parent folders of the destination are created too; failure to create them stops
		// before zip4j is opened.
		if (!destFolder.isDirectory() && !destFolder.mkdirs()) {
			throw new IOException("Cannot create folder " + destFolder.getPath());
		}
		// The password only matters for encrypted entries; an unencrypted archive extracts whether
		// or not one is given.
		boolean encrypted = password != null && !password.isEmpty();
		try (ZipFile zip = new ZipFile(zipFile, encrypted ? password.toCharArray() : null)) {
			zip.setCharset(StandardCharsets.UTF_8);
			zip.extractAll(destFolder.getPath());
		}
	}
}
