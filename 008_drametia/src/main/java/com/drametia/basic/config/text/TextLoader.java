/*
 * Reads a text file in a given charset and returns its non-blank, trimmed lines in file order.
 */
package com.drametia.basic.config.text;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取文本文件的各行。
 */
public class TextLoader {

	private final String filePath;

	private final String charset;

	/**
	 * @param filePath 文件路径
	 * @param charset 文件编码，如 "UTF-8"
	 */
	public TextLoader(String filePath, String charset) {
		this.filePath = filePath;
		this.charset = charset;
	}

	public static TextLoader create(String filePath, String charset) {
		return new TextLoader(filePath, charset);
	}

	/**
	 * 文件中的非空行（去首尾空白，去掉开头的 BOM），按顺序；文件不能读时为空列表。
	 */
	public List<String> readLines() {
		List<String> result = new ArrayList<String>();
		List<String> lines;
		try {
			// Charset.forName throws runtime exceptions for an unknown or illegal charset name;
			// they are caught here too, so a bad charset also yields an empty list.
			lines = Files.readAllLines(Paths.get(filePath), Charset.forName(charset));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return result;
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Only the first line can start with a byte order mark, and trim does not remove
			// U+FEFF because it is above the space character, so it is stripped separately.
			if (i == 0 && !line.isEmpty() && line.charAt(0) == '\uFEFF') {
				line = line.substring(1);
			}
			line = line.trim();
			if (!line.isEmpty()) {
				result.add(line);
			}
		}
		return result;
	}
}
