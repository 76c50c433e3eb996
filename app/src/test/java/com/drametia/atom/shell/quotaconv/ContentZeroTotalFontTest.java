/*
 * Checks the font the content table's label provider gives a content row whose material has no
 * price set. The font must keep the grid theme's face and height and differ only by being bold.
 */
package com.drametia.atom.shell.quotaconv;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.theme.ThemeManager;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * 定额含量表格：合价为 0 的含量行，单价为 0 的单元格用 CONTENT_MAINMATE 样式的字体加粗显示。
 */
public class ContentZeroTotalFontTest {

	@Test
	public void zeroPricedRowIsDrawnInTheMainMaterialStyleFontBold() {
		// A display must exist before SWT fonts can be created and compared.
		Display.getDefault();
		Content content = new Content();
		content.setMaterial(new Material());

		FontData font = new ContentTableLabelProvider("marketPrice", new HashMap<>()).getFont(content).getFontData()[0];

		FontData grid = ThemeManager.getGridUIProvider().getGridFont().getFontData()[0];
		assertEquals(grid.getName(), font.getName());
		assertEquals(grid.getHeight(), font.getHeight());
		assertEquals(SWT.BOLD, font.getStyle());
	}
}
