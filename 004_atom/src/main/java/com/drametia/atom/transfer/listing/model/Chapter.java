/*
 * Serializable pair of chapter code and name with plain getters and setters; nothing is validated,
 * and either value may be null.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 章节（分类）信息：编码与名称
 */
public class Chapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String chapterCode;
	private String chapterName;

	public String getChapterCode() {
		return chapterCode;
	}

	public void setChapterCode(String chapterCode) {
		this.chapterCode = chapterCode;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}
}
