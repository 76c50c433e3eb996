/*
 * Encodes a string as a QR code with zxing, copies the bit matrix pixel by pixel into a 24-bit SWT
 * image, and can draw a logo scaled into the centre over a white patch. Only static methods are
 * offered, and the constructor is private.
 */
package com.drametia.basic.ui.util;

import com.drametia.mole.resourcemanager.ResourceManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * 图片工具。
 */
public class ImageUtils {

	/** 中间图标占二维码边长的比例 */
	private static final int LOGO_RATIO = 5;

	private ImageUtils() {
	}

	/**
	 * 生成内容为 url 的二维码图片（边长 size 像素），中间画上 logoPath 所指的图标（为空则不画）。
	 * 用高纠错级别，图标遮住的部分仍可识别。返回的图片由调用者释放。
	 */
	public static Image createQRCode(String url, String logoPath, int size) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException e) {
			// Encoding failures become an unchecked IllegalArgumentException that carries the
			// content that failed.
			throw new IllegalArgumentException("无法生成二维码：" + url, e);
		}
		// The image size is read back from the matrix rather than taken from size, so the loops
		// below stay inside the matrix.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// The palette uses direct red, green and blue masks, so pixel values are plain 0xRRGGBB
		// integers: a set module is written as black, an unset one as white.
		PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData data = new ImageData(width, height, 24, palette);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				data.setPixel(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Image image = new Image(display, data);
		if (logoPath != null && !logoPath.isEmpty()) {
			Image logo = ResourceManager.getImage(logoPath);
			Rectangle lb = logo.getBounds();
			// The logo is a square one fifth of the shorter side, at least 1 pixel. For a
			// 300-pixel code it is 60 pixels at (120,120), over a 64-pixel white square at
			// (118,118), which leaves a 2-pixel border.
			int logoSize = Math.max(1, Math.min(width, height) / LOGO_RATIO);
			int x = (width - logoSize) / 2;
			int y = (height - logoSize) / 2;
			GC gc = new GC(image);
			try {
				gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
				gc.fillRectangle(x - 2, y - 2, logoSize + 4, logoSize + 4);
				gc.drawImage(logo, 0, 0, lb.width, lb.height, x, y, logoSize, logoSize);
			} finally {
				gc.dispose();
			}
		}
		return image;
	}
}
