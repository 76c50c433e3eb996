/*
 * Holds the fixed set of eight color marks in an unmodifiable singleton list, with lookups by
 * color text and by Alt+digit key events.
 */
package com.drametia.basic.ui.colortag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * 颜色标记的管理：默认标记（无颜色）与七种颜色，快捷键为 Alt+0…Alt+7。
 */
public class ColorTagManager {

	private static final ColorTagManager INSTANCE = new ColorTagManager();

	/** 默认标记 */
	private final ColorTag defaultTag = new ColorTag("无颜色", ColorTag.DEFAULT_RGB, '0');

	/** 所有标记，默认标记在前 */
	private final List<ColorTag> cTags;

	private ColorTagManager() {
		List<ColorTag> tags = new ArrayList<ColorTag>();
		tags.add(defaultTag);
		tags.add(new ColorTag("红色", "255,199,206", '1'));
		tags.add(new ColorTag("橙色", "255,220,170", '2'));
		tags.add(new ColorTag("黄色", "255,243,160", '3'));
		tags.add(new ColorTag("绿色", "198,239,206", '4'));
		tags.add(new ColorTag("青色", "190,236,240", '5'));
		tags.add(new ColorTag("蓝色", "189,215,238", '6'));
		tags.add(new ColorTag("紫色", "221,206,240", '7'));
		// The list cannot be changed, so every caller sees the same tags in the same order, and
		// identity checks against getDefault hold.
		cTags = Collections.unmodifiableList(tags);
	}

	public static ColorTagManager getColorTagMgr() {
		return INSTANCE;
	}

	/**
	 * @return 所有标记（默认标记在前）
	 */
	public List<ColorTag> getcTags() {
		return cTags;
	}

	/**
	 * @return 默认标记（无颜色）
	 */
	public ColorTag getDefault() {
		return defaultTag;
	}

	/**
	 * @param rgb 颜色文本
	 * @return 该颜色的标记，没有时为 null
	 */
	public ColorTag find(String rgb) {
		if (rgb == null) {
			return null;
		}
		// Spaces are removed first, so "255, 199, 206" finds the red mark.
		String key = rgb.replace(" ", "");
		for (ColorTag tag : cTags) {
			if (tag.getRGB().equals(key)) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * @param e 按键事件
	 * @return Alt+数字对应的标记，不是标记快捷键时为 null
	 */
	public ColorTag findByEvent(Event e) {
		// Only Alt with no other modifier qualifies; Alt+Shift+1 returns null.
		if (e == null || (e.stateMask & SWT.MODIFIER_MASK) != SWT.ALT) {
			return null;
		}
		char key = (char) e.keyCode;
		// When keyCode is outside '0'..'9', the typed character is tried instead; 8 and 9 pass but
		// match no tag, which gives null.
		if (key < '0' || key > '9') {
			key = e.character;
		}
		for (ColorTag tag : cTags) {
			if (tag.getShortKey() == key) {
				return tag;
			}
		}
		return null;
	}
}
