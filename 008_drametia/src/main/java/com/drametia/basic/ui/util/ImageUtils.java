package com.drametia.basic.ui.util;

/**
 * 图片工具。
 * <p>
 * 调用者（FreeUserUpgrade）需要的 createQRCode(String url, String logoPath, int size) 要交给二维码库
 * （com.google.zxing:core）生成，该库加入构建之前此方法暂缺。
 */
public class ImageUtils {

	private ImageUtils() {
	}
}
