/*
 * A plain mutable record of a tag's ID, background color and optional shortcut character, where
 * '\0' means there is no shortcut.
 */
package com.drametia.basic.ui.tag;

import org.eclipse.swt.graphics.RGB;

/**
 * 标记：编号、背景色与快捷键（Ctrl+数字）。没有快捷键时快捷键为 '\0'。
 */
public class TagItem {

	/** 编号 */
	private String tagID;

	/** 背景色 */
	private RGB rgb;

	/** 快捷键，'\0' 表示没有 */
	private char shortKey = '\0';

	public TagItem() {
	}

	/**
	 * Package-private so that TagManager can build items in one step when it loads or adds tags.
	 */
	TagItem(String tagID, RGB rgb, char shortKey) {
		this.tagID = tagID;
		this.rgb = rgb;
		this.shortKey = shortKey;
	}

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	public RGB getRgb() {
		return rgb;
	}

	public void setRgb(RGB rgb) {
		this.rgb = rgb;
	}

	public char getShortKey() {
		return shortKey;
	}

	public void setShortKey(char shortKey) {
		this.shortKey = shortKey;
	}

	/**
	 * @return 快捷键的显示文字，如“Ctrl+1”；没有快捷键时为空串
	 */
	public String getShortKeyDisp() {
		// For shortKey '1' this gives "Ctrl+1".
		return shortKey == '\0' ? "" : "Ctrl+" + shortKey;
	}

	@Override
	public String toString() {
		// Returns the ID as is, so it is null for an item made with the no-argument constructor
		// until setTagID is called.
		return tagID;
	}
}
