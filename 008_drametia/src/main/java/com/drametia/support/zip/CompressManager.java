/*
 * Binds one compression service to a password fixed at construction, so callers zip and unzip
 * without passing it each time. Every call goes straight to the service. The comment service is
 * read from the service on each call rather than stored here.
 */
package com.drametia.support.zip;

import java.io.File;
import java.io.IOException;

/**
 * 以一个压缩服务和固定的密码压缩与解压。
 */
public class CompressManager {

	private final ICompressService service;

	private final String password;

	public CompressManager(ICompressService service, String password) {
		this.service = service;
		this.password = password;
	}

	/**
	 * 压缩服务的注释服务，没有时为 null。
	 */
	public ICompressCommentService getCommentService() {
		return service.getCommentService();
	}

	/**
	 * 把目录中的全部文件压为 zipFile。
	 */
	public void zip(File srcFolder, File zipFile) throws IOException {
		service.zip(srcFolder, zipFile, password);
	}

	/**
	 * 把压缩文件解到目录。
	 */
	public void unzip(File zipFile, File destFolder) throws IOException {
		service.unzip(zipFile, destFolder, password);
	}
}
