/*
 * Renders a QR code image for a URL with an icon in the middle, converts the SWT pixels to packed
 * RGB integers and decodes them with ZXing to confirm the same text comes back.
 */
package com.drametia.basic.ui.util;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * 升级页（FreeUserUpgrade）上的二维码：生成的图片能读回原网址，中间的图标不妨碍识别。
 */
public class ImageUtilsTest {

	@Test
	public void qrCodeReadsBackTheUrlWithTheLogoInTheMiddle() throws Exception {
		Display display = Display.getDefault();
		String url = "https://example.com/mall?user=42&token=abc";
		// The last argument is the side length in pixels; the image is expected to be 120 by 120.
		Image image = ImageUtils.createQRCode(url, "icons/BDM360_LOGO_24.png", 120);
		try {
			ImageData data = image.getImageData();
			assertEquals(120, data.width);
			assertEquals(120, data.height);
			PaletteData palette = data.palette;
			int[] pixels = new int[data.width * data.height];
			for (int y = 0; y < data.height; y++) {
				for (int x = 0; x < data.width; x++) {
					// getPixel returns a palette value, so the palette maps it to RGB before it is
					// packed as 0xRRGGBB for RGBLuminanceSource.
					RGB rgb = palette.getRGB(data.getPixel(x, y));
					pixels[y * data.width + x] = (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
				}
			}
			BinaryBitmap bitmap = new BinaryBitmap(
					new HybridBinarizer(new RGBLuminanceSource(data.width, data.height, pixels)));
			assertEquals(url, new QRCodeReader().decode(bitmap).getText());
		} finally {
			image.dispose();
			// Disposes the shared default Display as well as the image.
			display.dispose();
		}
	}
}
