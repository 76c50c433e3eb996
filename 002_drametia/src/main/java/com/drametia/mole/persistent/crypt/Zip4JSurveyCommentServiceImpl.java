/*
 * Comment service for AES-protected archives that adds a GZIP step: encoding gzips the XML bytes
 * before Base64, and decoding reverses this.
 */
package com.drametia.mole.persistent.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 加密压缩包（{@link Zip4JMoleService}）的工程概况注释：概况 XML 先经 GZIP 压缩再以 Base64 写成注释，
 * 使较大的概况也在压缩包注释的长度限制之内。
 */
public class Zip4JSurveyCommentServiceImpl extends BaseZipSurveyCommentServiceImpl {

	@Override
	protected String encode(byte[] content) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The GZIP stream is closed before toByteArray so that its trailer is in the bytes.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
			gzip.write(content);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return super.encode(bos.toByteArray());
	}

	@Override
	protected byte[] decode(String comment) {
		// Decoding runs in reverse order: Base64 first, then gunzip. An IOException, such as text
		// that is not GZIP data, becomes UncheckedIOException, and getCommentObject turns that
		// into null.
		byte[] zipped = super.decode(comment);
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BaseCrypt.copy(gzip, bos);
			return bos.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
