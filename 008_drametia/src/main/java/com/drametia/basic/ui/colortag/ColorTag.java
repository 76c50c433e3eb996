/*
 * Value object for one color mark: a name, an "r,g,b" text and a shortcut character.
 * ColorTagManager builds the fixed set through the package-private constructor.
 */
package com.drametia.basic.ui.colortag;

/**
 * 颜色标记：名称、颜色（形如“r,g,b”的文本）与快捷键（Alt+数字）。
 * 默认标记（“无颜色”）的颜色为“-1,-1,-1”，表示没有颜色标记。
 */
public class ColorTag {

	/** 默认标记（无颜色）的颜色文本 */
	static final String DEFAULT_RGB = "-1,-1,-1";

	/** 名称 */
	private String name;

	/** 颜色 */
	private String rgb;

	/** 快捷键，'\0' 表示没有 */
	private char shortKey = '\0';

	/**
	 * The public no-arg constructor leaves all fields unset, so getName falls back to the color
	 * text.
	 */
	public ColorTag() {
	}

	ColorTag(String name, String rgb, char shortKey) {
		this.name = name;
		this.rgb = rgb;
		this.shortKey = shortKey;
	}

	/**
	 * @return 颜色文本（形如“r,g,b”）
	 */
	public String getRGB() {
		return rgb;
	}

	/**
	 * @param rgb 颜色文本（形如“r,g,b”）
	 */
	public void setRgb(String rgb) {
		this.rgb = rgb;
	}

	/**
	 * @return 名称；没有名称时为颜色文本
	 */
	String getName() {
		return name == null ? rgb : name;
	}

	/**
	 * @return 快捷键，'\0' 表示没有
	 */
	char getShortKey() {
		return shortKey;
	}

	/**
	 * @return 是否为默认标记（无颜色）
	 */
	public boolean isDefaultColor() {
		// Compares the text exactly, so "-1, -1, -1" written with spaces does not count as the
		// default.
		return DEFAULT_RGB.equals(rgb);
	}

	@Override
	public String toString() {
		return getName();
	}
}
