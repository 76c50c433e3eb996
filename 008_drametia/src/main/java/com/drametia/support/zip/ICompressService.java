package com.drametia.support.zip;

import java.io.File;
import java.io.IOException;

/**
 * 压缩服务：把目录中的文件压为一个压缩文件，或把压缩文件解到目录。
 */
public interface ICompressService {

	/**
	 * 设置压缩文件注释的服务（可为 null）。
	 */
	void setCommentService(ICompressCommentService commentService);

	/**
	 * 压缩文件注释的服务，没有时为 null。
	 */
	ICompressCommentService getCommentService();

	/**
	 * 把目录中的全部文件（含子目录，条目路径相对于该目录）压为 zipFile；有注释服务时写入其注释。
	 * @param password 密码，null 或空串为不加密
	 */
	void zip(File srcFolder, File zipFile, String password) throws IOException;

	/**
	 * 把压缩文件解到目录（目录不存在时创建）。
	 * @param password 密码，null 或空串为不加密
	 */
	void unzip(File zipFile, File destFolder, String password) throws IOException;
}
