/*
 * Caches colours, fonts and images in static maps keyed by their values, creating each on first
 * request and recreating it if it is found disposed. Images and files are located with
 * getResource, which tries the owning class's loader and then the class itself. A missing or
 * unreadable image is replaced by a cached transparent placeholder. Only loadImageFromStream and
 * the input-stream methods hand ownership to the caller.
 */
package com.drametia.mole.resourcemanager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 共享资源管理：颜色、字体、图片按键缓存，整个程序共用一份，调用者不得释放取得的资源。
 * <p>
 * 图片与文件按插件根目录的相对路径（如 "icons/ok.png"）从给定类的类加载器中查找；
 * 找不到的图片以一张透明的空白占位图代替（每个名称一张）。
 */
public class ResourceManager {

	/** 占位图的边长 */
	private static final int PLACEHOLDER_SIZE = 16;

	/**
	 * Keyed by RGB, which compares by its red, green and blue values.
	 */
	private static final Map<RGB, Color> COLORS = new HashMap<RGB, Color>();

	private static final Map<String, Font> FONTS = new HashMap<String, Font>();

	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();

	private ResourceManager() {
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		// Falls back to the default display when the calling thread has none.
		return display != null ? display : Display.getDefault();
	}

	/**
	 * 取颜色
	 */
	public static Color getColor(int r, int g, int b) {
		return getColor(new RGB(r, g, b));
	}

	/**
	 * 取颜色
	 */
	public static synchronized Color getColor(RGB rgb) {
		Color color = COLORS.get(rgb);
		// A disposed cached colour is replaced, not returned.
		if (color == null || color.isDisposed()) {
			color = new Color(getDisplay(), rgb);
			COLORS.put(rgb, color);
		}
		return color;
	}

	/**
	 * 取系统颜色（SWT.COLOR_*），系统颜色由 Display 管理
	 */
	public static Color getSystemColor(int systemColorID) {
		return getDisplay().getSystemColor(systemColorID);
	}

	/**
	 * 取字体
	 */
	public static Font getFont(String name, int size, int style) {
		return getFont(new FontData(name, size, style));
	}

	/**
	 * 取字体
	 */
	public static synchronized Font getFont(FontData fontData) {
		// The key is name, height and style, for example "Arial|10|1"; other FontData settings are
		// neither in the key nor used to create the font.
		String key = fontData.getName() + '|' + fontData.getHeight() + '|' + fontData.getStyle();
		Font font = FONTS.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(getDisplay(), fontData.getName(), fontData.getHeight(), fontData.getStyle());
			FONTS.put(key, font);
		}
		return font;
	}

	/**
	 * 取本插件中的图片，如 "icons/s_search.gif"
	 */
	public static Image getImage(String path) {
		return getImage(ResourceManager.class, path);
	}

	/**
	 * 取 clazz 所在插件中的图片；没有该图片时返回空白占位图
	 */
	public static synchronized Image getImage(Class<?> clazz, String path) {
		// The class name is part of the key, so the same path from two plug-ins gives two entries.
		String key = (clazz == null ? "" : clazz.getName()) + '|' + path;
		Image image = IMAGES.get(key);
		if (image != null && !image.isDisposed()) {
			return image;
		}
		image = null;
		URL url = getResource(clazz, path);
		if (url != null) {
			// The stream is closed either way, and any read failure leads to the placeholder.
			try (InputStream is = url.openStream()) {
				image = new Image(getDisplay(), is);
			} catch (Exception e) {
				image = null;
			}
		}
		if (image == null) {
			image = createPlaceholderImage();
		}
		// The placeholder is cached too, so a missing image is looked up only once until it is
		// disposed.
		IMAGES.put(key, image);
		return image;
	}

	/**
	 * 从流中读取一张新图片（不缓存，由调用者释放），读完后关闭流
	 */
	public static Image loadImageFromStream(InputStream is) {
		try {
			return new Image(getDisplay(), is);
		} finally {
			// The stream is closed even when the image cannot be read; a close error is ignored.
			try {
				is.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * 透明的空白占位图
	 */
	static Image createPlaceholderImage() {
		// Builds a 16 by 16, 24-bit direct image with red, green and blue masks.
		ImageData data = new ImageData(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		// A zeroed alpha byte per pixel makes every pixel fully transparent.
		data.alphaData = new byte[PLACEHOLDER_SIZE * PLACEHOLDER_SIZE];
		return new Image(getDisplay(), data);
	}

	/**
	 * 取 clazz 所在插件中的资源地址，路径相对插件根目录；没有时返回 null
	 */
	public static URL getResource(Class<?> clazz, String path) {
		if (path == null) {
			return null;
		}
		Class<?> owner = clazz == null ? ResourceManager.class : clazz;
		// ClassLoader.getResource takes names without a leading slash.
		String rootPath = path.startsWith("/") ? path.substring(1) : path;
		URL url = null;
		ClassLoader loader = owner.getClassLoader();
		// The bootstrap loader is null, so that case skips straight to Class.getResource.
		if (loader != null) {
			url = loader.getResource(rootPath);
		}
		if (url == null) {
			// Class.getResource reads a path without a leading slash relative to the owner's
			// package.
			url = owner.getResource(path);
		}
		return url;
	}

	/**
	 * 打开 clazz 所在插件中的文件，由调用者关闭
	 * 
	 * @throws IOException 文件不存在或无法读取
	 */
	public static InputStream getFileAsInputStream(Class<?> clazz, String path) throws IOException {
		URL url = getResource(clazz, path);
		if (url == null) {
			// A missing resource raises FileNotFoundException carrying the path.
			throw new FileNotFoundException(path);
		}
		return url.openStream();
	}

	/**
	 * 打开本插件中的文件，由调用者关闭
	 * 
	 * @throws IOException 文件不存在或无法读取
	 */
	public static InputStream getFileAsInputStream(String path) throws IOException {
		return getFileAsInputStream(ResourceManager.class, path);
	}
}
