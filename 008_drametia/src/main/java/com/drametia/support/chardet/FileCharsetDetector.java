/*
 * Decides whether a file reads as UTF-8 by loading all its bytes. A UTF-8 byte order mark answers
 * at once; otherwise a strict decoder, which reports malformed input instead of replacing it, must
 * get through the whole content.
 */
package com.drametia.support.chardet;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件编码判断。
 */
public class FileCharsetDetector {

	private FileCharsetDetector() {
	}

	/**
	 * 文件是 UTF-8 编码（有 UTF-8 的 BOM，或全部字节都是合法的 UTF-8）时为 "UTF-8"，否则为 null
	 * （文件不能读时也为 null）。
	 */
	public static String isUTF8Encoding(String filePath) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(new File(filePath).toPath());
		} catch (IOException | RuntimeException e) {
			return null;
		}
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		// Pure ASCII and an empty file decode without error, so both count as UTF-8.
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return null;
		}
	}
}
