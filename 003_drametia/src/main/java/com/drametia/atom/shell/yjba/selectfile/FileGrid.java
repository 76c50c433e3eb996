/*
 * Bean for one row of a file picker: name, full path and size in KB.
 */
package com.drametia.atom.shell.yjba.selectfile;

/**
 * 选择文件列表中的一行：文件名、完整路径和大小（KB）
 */
public class FileGrid {

	private String name;

	private String url;

	/** 文件大小，单位KB */
	private long fileSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * No unit conversion happens here, so the caller passes kilobytes; for example, a 2 MB file is
	 * 2048.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
