/*
 * Prefixes names with the icons folder and fetches them through ResourceManager using ShareIcons'
 * own loader, so icons come from this plug-in and share its image cache.
 */
package com.drametia.mole.resourcemanager.define;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

import com.drametia.mole.resourcemanager.ResourceManager;

/**
 * 共享图标，图标文件放在资源插件的 icons 目录下，按文件名取用；
 * 没有的图标以空白占位图代替。
 */
public class ShareIcons {

	/** 共享图标目录 */
	private static final String ICON_FOLDER = "icons/";

	private ShareIcons() {
	}

	/**
	 * 取共享图标，如 "ok.png"
	 */
	public static Image getIcons(String name) {
		// For example, "ok.png" is looked up as "icons/ok.png".
		return ResourceManager.getImage(ShareIcons.class, ICON_FOLDER + name);
	}

	/**
	 * 取共享图标的描述
	 */
	public static ImageDescriptor getImageDesc(String name) {
		// The descriptor wraps the shared cached image, which must not be disposed.
		return ImageDescriptor.createFromImage(getIcons(name));
	}

	/**
	 * 取 clazz 所在插件中的图标描述，路径相对插件根目录，如 "icons/r_doc.png"
	 */
	public static ImageDescriptor getImageDesc(Class<?> clazz, String path) {
		return ImageDescriptor.createFromImage(ResourceManager.getImage(clazz, path));
	}
}
