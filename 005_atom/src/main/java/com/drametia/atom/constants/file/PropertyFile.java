/*
 * Wraps a single properties file. The constructor loads the file if it exists, getValue and
 * setValue work on the in-memory copy, and saveFile writes everything back. Changes are lost
 * unless saveFile is called.
 */
package com.drametia.atom.constants.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 一个 properties 配置文件：创建时读入（文件不存在时为空），修改后由 saveFile 写回。
 */
public class PropertyFile {

	private final File file;

	private final Properties props = new Properties();

	public PropertyFile(File file) {
		this.file = file;
		// A missing file or a path that names a directory is skipped, which leaves the property
		// set empty.
		if (file.isFile()) {
			try (InputStream is = new FileInputStream(file)) {
				props.load(is);
			} catch (IOException e) {
				// Read failures are only printed, and the object keeps working with whatever was
				// loaded.
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return 没有该项时为 null
	 */
	public String getValue(String key) {
		return props.getProperty(key);
	}

	/**
	 * 设置一项；值为 null 时存为空串
	 */
	public void setValue(String key, String value) {
		props.setProperty(key, value == null ? "" : value);
	}

	/**
	 * 写回文件，所在目录不存在时先创建
	 */
	public void saveFile() {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (OutputStream os = new FileOutputStream(file)) {
			props.store(os, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
