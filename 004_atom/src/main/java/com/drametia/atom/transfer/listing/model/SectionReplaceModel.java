/*
 * Carries one chapter swap of a quota replacement scheme: quota library, old chapter and new
 * chapter. Its id is the value that FalleffectReplaceModel records point to.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 定额替换方案中的章节替换：定额库、原章节与新章节
 */
public class SectionReplaceModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String spec; // 定额库
	private String chapter; // 原章节
	private String nchapter; // 新章节

	public long getId() {
		return id;
	}

	public String getSpec() {
		return spec;
	}

	public String getChapter() {
		return chapter;
	}

	public String getNchapter() {
		return nchapter;
	}
}
