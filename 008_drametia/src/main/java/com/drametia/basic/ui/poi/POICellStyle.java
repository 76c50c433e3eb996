/*
 * Converts a POI CellStyle into SWT values: a background RGB (solid fills only), a font colour RGB
 * and FontData from the cell's font. It also holds merge spans, which POISheet fills in afterwards
 * through the package-private setters. xlsx styles and fonts carry their own colours, while xls
 * colours are palette indexes looked up in the HSSFWorkbook palette, so each colour has two
 * conversion paths. Any value that cannot be resolved stays null.
 */
package com.drametia.basic.ui.poi;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * 单元格样式：背景色（实心填充时）、字体颜色、字体，以及合并单元格的跨行、跨列数（超出本格的行、列数）。
 */
public class POICellStyle {

	private RGB backgrdRGB;

	private RGB foregrdRGB;

	private FontData fontData;

	private int rowSpan;

	private int colSpan;

	POICellStyle(Workbook workbook, CellStyle style) {
		// A null style leaves every field at null or 0.
		if (style == null) {
			return;
		}
		// Any other fill pattern, including none, leaves the background null, so the cell keeps
		// the default background.
		if (style.getFillPatternEnum() == FillPatternType.SOLID_FOREGROUND) {
			if (style instanceof XSSFCellStyle) {
				backgrdRGB = toRGB(((XSSFCellStyle) style).getFillForegroundXSSFColor());
			} else if (workbook instanceof HSSFWorkbook) {
				backgrdRGB = toRGB((HSSFWorkbook) workbook, style.getFillForegroundColor());
			}
		}
		// The style refers to a shared workbook font by index, so the font is fetched from the
		// workbook.
		Font font = workbook.getFontAt(style.getFontIndex());
		if (font != null) {
			int swtStyle = SWT.NORMAL;
			if (font.getBold()) {
				swtStyle |= SWT.BOLD;
			}
			if (font.getItalic()) {
				swtStyle |= SWT.ITALIC;
			}
			// Point heights below 1 are raised to 1, so a zero or negative height never reaches
			// FontData.
			fontData = new FontData(font.getFontName(), Math.max(1, font.getFontHeightInPoints()), swtStyle);
			if (font instanceof XSSFFont) {
				foregrdRGB = toRGB(((XSSFFont) font).getXSSFColor());
			} else if (workbook instanceof HSSFWorkbook) {
				foregrdRGB = toRGB((HSSFWorkbook) workbook, font.getColor());
			}
		}
	}

	private static RGB toRGB(XSSFColor color) {
		if (color == null) {
			return null;
		}
		// Prefers the colour with its tint applied and falls back to the plain RGB bytes.
		byte[] rgb = color.getRGBWithTint();
		if (rgb == null) {
			rgb = color.getRGB();
		}
		if (rgb == null || rgb.length < 3) {
			return null;
		}
		// A four-byte array is treated as ARGB and indexes 1 to 3 are read, skipping alpha; a
		// three-byte array reads indexes 0 to 2.
		int offset = rgb.length == 4 ? 1 : 0;
		// Java bytes are signed, so & 0xFF maps, for example, -1 to 255.
		return new RGB(rgb[offset] & 0xFF, rgb[offset + 1] & 0xFF, rgb[offset + 2] & 0xFF);
	}

	private static RGB toRGB(HSSFWorkbook workbook, short index) {
		// The automatic colour means the default should be used, so it is reported as null rather
		// than as an RGB.
		if (index == HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex()) {
			return null;
		}
		HSSFPalette palette = workbook.getCustomPalette();
		HSSFColor color = palette.getColor(index);
		// An index missing from the palette gives null.
		if (color == null) {
			return null;
		}
		short[] triplet = color.getTriplet();
		return new RGB(triplet[0], triplet[1], triplet[2]);
	}

	/**
	 * @return 背景色，没有实心填充时为 null
	 */
	public RGB getBackgrdRGB() {
		return backgrdRGB;
	}

	/**
	 * @return 字体颜色，自动颜色时为 null
	 */
	public RGB getForegrdRGB() {
		return foregrdRGB;
	}

	/**
	 * @return 字体
	 */
	public FontData getFontData() {
		return fontData;
	}

	/**
	 * @return 合并单元格向下多占的行数，未合并为 0
	 */
	public int getRowSpan() {
		return rowSpan;
	}

	/**
	 * Set by POISheet only on the top-left cell of a merged region.
	 */
	void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	/**
	 * @return 合并单元格向右多占的列数，未合并为 0
	 */
	public int getColSpan() {
		return colSpan;
	}

	void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}
}
