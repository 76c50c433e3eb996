/*
 * Stores a project survey object in the zip archive's comment so it can be read without
 * extracting. getComment serializes the object set with setCommentObject to XStream XML, then to
 * UTF-8 bytes, then through encode. getCommentObject reverses these steps. Subclasses change only
 * the encode and decode pair.
 */
package com.drametia.mole.persistent.crypt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.lingala.zip4j.ZipFile;

import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.zip.ICompressCommentService;

/**
 * 工程压缩包的注释保存工程概况：概况的 XML（XStream）以 Base64 写成注释，
 * 打开工程前不解压即可读出概况。
 */
public class BaseZipSurveyCommentServiceImpl implements ICompressCommentService {

	/**
	 * Held until getComment is called; a null object means the archive gets no comment.
	 */
	private Object commentObject;

	@Override
	public void setCommentObject(Object commentObject) {
		this.commentObject = commentObject;
	}

	@Override
	public String getComment() {
		if (commentObject == null) {
			return null;
		}
		String xml = PersistentUtil.getXStream().toXML(commentObject);
		return encode(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public Object getCommentObject(File zipFile) throws IOException {
		if (zipFile == null || !zipFile.isFile()) {
			return null;
		}
		String comment;
		try (ZipFile zip = new ZipFile(zipFile)) {
			// The charset must match the one used when the comment was written, or the comment
			// text will not decode.
			zip.setCharset(StandardCharsets.UTF_8);
			comment = zip.getComment();
		}
		if (comment == null || comment.trim().isEmpty()) {
			return null;
		}
		try {
			String xml = new String(decode(comment.trim()), StandardCharsets.UTF_8);
			return PersistentUtil.getXStream().fromXML(xml);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 注释内容转为注释文字
	 */
	protected String encode(byte[] content) throws IllegalStateException {
		return Base64.getEncoder().encodeToString(content);
	}

	/**
	 * 注释文字转回注释内容
	 */
	protected byte[] decode(String comment) {
		return Base64.getDecoder().decode(comment);
	}
}
