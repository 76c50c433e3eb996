package com.drametia.support.zip;

import java.io.File;
import java.io.IOException;

/**
 * 压缩文件注释的服务：把一个对象（如工程概况）写为压缩文件的注释，并从压缩文件的注释读回对象。
 */
public interface ICompressCommentService {

	/**
	 * 设置下次压缩时写入注释的对象。
	 */
	void setCommentObject(Object commentObject);

	/**
	 * 设置的对象转成的注释文字；没有对象时为 null（不写注释）。
	 */
	String getComment();

	/**
	 * 读取压缩文件的注释并转回对象；没有注释时为 null。
	 */
	Object getCommentObject(File zipFile) throws IOException;
}
