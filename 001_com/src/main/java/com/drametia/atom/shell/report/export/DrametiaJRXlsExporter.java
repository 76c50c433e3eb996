/*
 * Lays a JasperReports grid into an Excel workbook through the POI usermodel, leaving the workbook
 * type, plain and rich text, and picture anchors to subclasses. openWorkbook starts a workbook and
 * empties the font and style caches, and createSheet opens each sheet. setRowHeight fetches or
 * creates the row that the following cell calls write into, so it must come before that row's
 * cells; closeWorkbook writes everything out. Each export method builds its cell through
 * createCell, which merges spanned cells and picks a cached style, and text cells may then swap
 * that style for one with a number format.
 */
package com.drametia.atom.shell.report.export;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintGraphicElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.export.Cut;
import net.sf.jasperreports.engine.export.CutsInfo;
import net.sf.jasperreports.engine.export.GenericElementHandlerEnviroment;
import net.sf.jasperreports.engine.export.GenericElementXlsHandler;
import net.sf.jasperreports.engine.export.JRExporterGridCell;
import net.sf.jasperreports.engine.export.JRGridLayout;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterContext;
import net.sf.jasperreports.engine.export.JRXlsExporterNature;
import net.sf.jasperreports.engine.export.OccupiedGridCell;
import net.sf.jasperreports.engine.export.XlsRowLevelInfo;
import net.sf.jasperreports.engine.export.data.BooleanTextValue;
import net.sf.jasperreports.engine.export.data.DateTextValue;
import net.sf.jasperreports.engine.export.data.NumberTextValue;
import net.sf.jasperreports.engine.export.data.StringTextValue;
import net.sf.jasperreports.engine.export.data.TextValue;
import net.sf.jasperreports.engine.export.data.TextValueHandler;
import net.sf.jasperreports.engine.type.ImageTypeEnum;
import net.sf.jasperreports.engine.type.LineDirectionEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.util.JRStyledText;
import net.sf.jasperreports.engine.util.JRTypeSniffer;
import net.sf.jasperreports.export.XlsExporterConfiguration;
import net.sf.jasperreports.export.XlsReportConfiguration;
import net.sf.jasperreports.renderers.DataRenderable;
import net.sf.jasperreports.renderers.RenderersCache;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Base of the report exporters to Excel on the POI usermodel: the subclass gives the workbook type
 * (.xls or .xlsx), the string, rich text and picture anchor of that type; this class lays the
 * report grid of JasperReports into the sheet (cells, merged regions, fonts, borders, backgrounds,
 * number and date values, pictures).
 */
public abstract class DrametiaJRXlsExporter
		extends JRXlsAbstractExporter<XlsReportConfiguration, XlsExporterConfiguration, JRXlsExporterContext> {

	/**
	 * Shared by all exporters and guarded by synchronizing on the map itself; it only grows, one
	 * entry per distinct colour seen.
	 */
	private static final Map<Color, HSSFColor> NEAREST_COLORS = new HashMap<Color, HSSFColor>();

	/**
	 * 	是否删除空行，导出过程中可改变
	 */
	protected boolean isRemoveEmptySpaceBetweenRows;
	/**
	 * 	是否自动调整字号（字号减1），导出过程中可改变
	 */
	protected boolean isFontSizeFixEnabled;
	/**
	 * 	合并单元格是否只占一行
	 */
	protected boolean isCollapseRowSpan;

	/**
	 * Current targets, set step by step: workbook by openWorkbook, sheet by createSheet, row by
	 * setRowHeight, cell by each cell call, and patriarch on the first picture of a sheet.
	 */
	protected Workbook workbook;
	protected Sheet sheet;
	protected Row row;
	protected Cell cell;
	protected DataFormat dataFormat;
	protected Drawing<?> patriarch;

	/**
	 * Per-workbook caches keyed by a string of every property set, so equal looks share one font
	 * or style; openWorkbook clears them because fonts and styles belong to one workbook.
	 */
	private final Map<String, Font> loadedFonts = new HashMap<String, Font>();
	private final Map<String, CellStyle> loadedCellStyles = new HashMap<String, CellStyle>();

	protected class ExporterContext extends BaseExporterContext implements JRXlsExporterContext {
	}

	public DrametiaJRXlsExporter() {
		// Gives generic element handlers a context tied to this exporter.
		exporterContext = new ExporterContext();
	}

	/**
	 * 	导出的工作簿类型
	 */
	protected abstract Workbook createWork();

	/**
	 * Puts plain text into the current cell.
	 */
	protected abstract void setStringCellValue(String textStr);

	/**
	 * Used only for text with more than one run; exportText applies each run's font to the
	 * returned string before putting it in the cell.
	 */
	protected abstract RichTextString createRichTextString(String text);

	/**
	 * Picture anchor over the cells of the grid cell.
	 */
	protected abstract ClientAnchor createClientAnchor(JRExporterGridCell gridCell, int colIndex, int rowIndex);

	@Override
	protected Class<XlsExporterConfiguration> getConfigurationInterface() {
		return XlsExporterConfiguration.class;
	}

	@Override
	protected Class<XlsReportConfiguration> getItemConfigurationInterface() {
		return XlsReportConfiguration.class;
	}

	@Override
	public String getExporterPropertiesPrefix() {
		return XLS_EXPORTER_PROPERTIES_PREFIX;
	}

	@Override
	protected void initExport() {
		super.initExport();
		// A new renderer cache for every export run; exportImage turns each picture into bytes
		// through it.
		renderersCache = new RenderersCache(getJasperReportsContext());
	}

	/**
	 * The settings start from the report's configuration.
	 */
	@Override
	protected void initReport() {
		super.initReport();
		XlsReportConfiguration configuration = getCurrentItemConfiguration();
		// The nature is rebuilt per report; a null setting counts as false through
		// Boolean.TRUE.equals, as do the three flags below.
		nature = new JRXlsExporterNature(getJasperReportsContext(), filter,
				Boolean.TRUE.equals(configuration.isIgnoreGraphics()), Boolean.TRUE.equals(configuration.isIgnorePageMargins()));
		isRemoveEmptySpaceBetweenRows = Boolean.TRUE.equals(configuration.isRemoveEmptySpaceBetweenRows());
		isFontSizeFixEnabled = Boolean.TRUE.equals(configuration.isFontSizeFixEnabled());
		isCollapseRowSpan = Boolean.TRUE.equals(configuration.isCollapseRowSpan());
	}

	@Override
	protected void openWorkbook(OutputStream os) throws JRException, IOException {
		// dataFormat comes from the new workbook and turns number and date patterns into format
		// indexes; the stream is written only in closeWorkbook.
		workbook = createWork();
		dataFormat = workbook.createDataFormat();
		loadedFonts.clear();
		loadedCellStyles.clear();
	}

	@Override
	protected void createSheet(CutsInfo xCuts, SheetInfo sheetInfo) {
		sheet = workbook.createSheet(sheetInfo.sheetName);
		// A drawing belongs to one sheet, so the next picture creates a fresh one.
		patriarch = null;
		sheet.getPrintSetup().setLandscape(pageFormat != null && pageFormat.getOrientation() == OrientationEnum.LANDSCAPE);
		if (sheetInfo.sheetShowGridlines != null) {
			sheet.setDisplayGridlines(sheetInfo.sheetShowGridlines);
		}
		// A scale that isValidScale rejects is not written, keeping the sheet's own scale.
		if (sheetInfo.sheetPageScale != null && isValidScale(sheetInfo.sheetPageScale)) {
			sheet.getPrintSetup().setScale(sheetInfo.sheetPageScale.shortValue());
		}
		// Only a positive first page number is written, and setUsePage makes the sheet use it
		// instead of automatic numbering.
		if (sheetInfo.sheetFirstPageNumber != null && sheetInfo.sheetFirstPageNumber > 0) {
			sheet.getPrintSetup().setPageStart(sheetInfo.sheetFirstPageNumber.shortValue());
			sheet.getPrintSetup().setUsePage(true);
		}
	}

	@Override
	protected void closeSheet() {
	}

	@Override
	protected void closeWorkbook(OutputStream os) throws JRException, IOException {
		// Everything built so far is written to the stream in one go.
		workbook.write(os);
	}

	/**
	 * Width is the report width times 43, capped at 65280: a 100-wide column gives 4300, about
	 * 16.8 characters, and a 2000-wide one is cut to 65280.
	 */
	@Override
	protected void setColumnWidth(int col, int width, boolean autoFit) {
		// 列宽以字符的1/256计，最多255个字符
		sheet.setColumnWidth(col, Math.min(43 * width, 256 * 255));
	}

	@Override
	protected void setRowHeight(int rowIndex, int lastRowHeight, Cut yCut, XlsRowLevelInfo levelInfo) throws JRException {
		// Reuses a row already present, so a second call for the same index keeps its cells; the
		// row is then the target of the cell calls that follow.
		row = sheet.getRow(rowIndex);
		if (row == null) {
			row = sheet.createRow(rowIndex);
		}
		row.setHeightInPoints(lastRowHeight);
	}

	@Override
	protected void addRowBreak(int rowIndex) {
		sheet.setRowBreak(rowIndex);
	}

	@Override
	protected void setFreezePane(int rowIndex, int colIndex) {
		if (rowIndex > 0 || colIndex > 0) {
			// POI takes the column split first, then the row split; negative values become 0, and
			// nothing is frozen when both are 0 or less.
			sheet.createFreezePane(Math.max(0, colIndex), Math.max(0, rowIndex));
		}
	}

	@Override
	protected void setSheetName(String sheetName) {
		// Renames the sheet currently being filled, found by its index.
		workbook.setSheetName(workbook.getSheetIndex(sheet), sheetName);
	}

	@Override
	protected void setAutoFilter(String autoFilterRange) {
		// The range is in A1 form, for example A1:D20, parsed by CellRangeAddress.valueOf.
		sheet.setAutoFilter(CellRangeAddress.valueOf(autoFilterRange));
	}

	/**
	 * Groups the rows of each outline level that ends here.
	 */
	@Override
	protected void setRowLevels(XlsRowLevelInfo levelInfo, String level) {
		// Nothing is grouped until the info has an end index.
		if (levelInfo == null || levelInfo.getEndIndex() == null) {
			return;
		}
		for (Map.Entry<String, Integer> entry : levelInfo.getLevelMap().entrySet()) {
			// Levels are compared as strings: with level "2", keys "2" and "3" are grouped from
			// their start rows to the end index and "1" is not; a null level groups all.
			if (level == null || entry.getKey().compareTo(level) >= 0) {
				sheet.groupRow(entry.getValue(), levelInfo.getEndIndex());
			}
		}
	}

	@Override
	protected void addBlankCell(JRExporterGridCell gridCell, int colIndex, int rowIndex) throws JRException {
		// Style only, no value; the grid cell's element still decides locking, hiding and
		// shrinking.
		cell = row.createCell(colIndex);
		cell.setCellStyle(getLoadedCellStyle(gridCell, new BoxStyle(gridCell), null, HorizontalAlignment.GENERAL,
				VerticalAlignment.TOP, (short) 0, false, gridCell.getElement()));
	}

	/**
	 * Cells under a merged region take the occupying cell's background and borders.
	 */
	@Override
	protected void addOccupiedCell(OccupiedGridCell occupiedGridCell, int colIndex, int rowIndex) throws JRException {
		// The occupier's box gives the covered cells the same borders and fill; no element is
		// passed, so these cells are never locked, hidden or shrunk.
		JRExporterGridCell occupier = occupiedGridCell.getOccupier();
		cell = row.createCell(colIndex);
		cell.setCellStyle(getLoadedCellStyle(occupier, new BoxStyle(occupier), null, HorizontalAlignment.GENERAL,
				VerticalAlignment.TOP, (short) 0, false, null));
	}

	/**
	 * A line becomes one border of its cells: top for a horizontal line (bottom when drawn bottom up
	 * in a tall cell), left for a vertical one.
	 */
	@Override
	protected void exportLine(JRPrintLine line, JRExporterGridCell gridCell, int colIndex, int rowIndex) throws JRException {
		// Examples: a 100x1 line gives TOP, a 1x50 line gives LEFT, and a 100x20 line drawn bottom
		// up gives BOTTOM; equal width and height count as horizontal.
		int side = BoxStyle.TOP;
		if (line.getWidth() < line.getHeight()) {
			side = BoxStyle.LEFT;
		} else if (line.getHeight() > 1 && line.getDirectionValue() == LineDirectionEnum.BOTTOM_UP) {
			side = BoxStyle.BOTTOM;
		}
		createCell(gridCell, colIndex, rowIndex, new BoxStyle(side, line.getLinePen()), null, HorizontalAlignment.GENERAL,
				VerticalAlignment.TOP, (short) 0, false, line);
	}

	@Override
	protected void exportRectangle(JRPrintGraphicElement element, JRExporterGridCell gridCell, int colIndex, int rowIndex)
			throws JRException {
		// Only the cell's fill and borders are written; the shape itself is not drawn.
		createCell(gridCell, colIndex, rowIndex, new BoxStyle(gridCell), null, HorizontalAlignment.GENERAL,
				VerticalAlignment.TOP, (short) 0, false, element);
	}

	@Override
	protected void exportFrame(JRPrintFrame frame, JRExporterGridCell gridCell, int colIndex, int rowIndex) throws JRException {
		// As with rectangles, only a styled cell is written.
		createCell(gridCell, colIndex, rowIndex, new BoxStyle(gridCell), null, HorizontalAlignment.GENERAL,
				VerticalAlignment.TOP, (short) 0, false, frame);
	}

	@Override
	public void exportText(JRPrintText textElement, JRExporterGridCell gridCell, int colIndex, int rowIndex) throws JRException {
		final JRStyledText styledText = getStyledText(textElement);
		// No styled text means no cell at all, not even its fill and borders.
		if (styledText == null) {
			return;
		}
		final String textStr = styledText.getText();
		float fontSize = textElement.getFontsize();
		// With the fix on, an 11-point text gets a 10-point font; run sizes in getLoadedFont are
		// reduced the same way.
		if (isFontSizeFixEnabled) {
			fontSize -= 1;
		}
		final Font font = getLoadedFont(textElement, fontSize, textElement.getForecolor(), null);
		final TextAlignHolder align = getTextAlignHolder(textElement);
		createCell(gridCell, colIndex, rowIndex, new BoxStyle(gridCell), font, getHorizontalAlignment(align),
				getVerticalAlignment(align), getRotation(align), isWrapText(textElement), textElement);

		// With cell type detection, numbers, dates and booleans become typed cells and strings go
		// through setStringCellValue; run fonts are then not applied.
		if (Boolean.TRUE.equals(getCurrentItemConfiguration().isDetectCellType())) {
			final TextValue value = getTextValue(textElement, textStr);
			// Kept as the base for format cloning, since setCellFormat may replace the cell's
			// style.
			final CellStyle style = cell.getCellStyle();
			value.handle(new TextValueHandler() {
				@Override
				public void handle(StringTextValue textValue) {
					setStringCellValue(textValue.getText());
				}

				@Override
				public void handle(NumberTextValue textValue) {
					// A missing number or date leaves the cell blank but still applies the
					// pattern's format.
					if (textValue.getValue() == null) {
						cell.setCellType(org.apache.poi.ss.usermodel.CellType.BLANK);
					} else {
						cell.setCellValue(textValue.getValue().doubleValue());
					}
					setCellFormat(style, getConvertedPattern(textElement, textValue.getPattern()));
				}

				@Override
				public void handle(DateTextValue textValue) {
					if (textValue.getValue() == null) {
						cell.setCellType(org.apache.poi.ss.usermodel.CellType.BLANK);
					} else {
						cell.setCellValue(translateDateValue(textElement, textValue.getValue()));
					}
					setCellFormat(style, getConvertedPattern(textElement, textValue.getPattern()));
				}

				@Override
				public void handle(BooleanTextValue textValue) {
					// A null boolean leaves the new cell without a value.
					if (textValue.getValue() != null) {
						cell.setCellValue(textValue.getValue());
					}
				}
			});
		} else if (styledText.getRuns().size() > 1 && !isIgnoreTextFormatting(textElement)) {
			// 带格式的文字：每段用自己的字体
			final RichTextString richText = createRichTextString(textStr);
			// Run indexes are offsets into textStr; empty runs are skipped, and each run's
			// attributes override the element font.
			for (JRStyledText.Run run : styledText.getRuns()) {
				if (run.endIndex > run.startIndex) {
					richText.applyFont(run.startIndex, run.endIndex,
							getLoadedFont(textElement, fontSize, textElement.getForecolor(), run.attributes));
				}
			}
			cell.setCellValue(richText);
		} else {
			// A single run, ignored formatting, or no detection: the text goes in as a plain
			// string.
			setStringCellValue(textStr);
		}
		// Passes whatever style the cell now has, formatted or not, so a subclass overriding
		// endCreateCell sees the final style.
		endCreateCell(cell.getCellStyle());
	}

	/**
	 * The picture goes over the cells of the grid cell; a picture the renderer can't give as data
	 * is left out and only the cell's background and borders are written.
	 */
	@Override
	protected void exportImage(JRPrintImage image, JRExporterGridCell gridCell, int colIndex, int rowIndex, int emptyCols,
			int yCutsRow, JRGridLayout layout) throws JRException {
		// The cell with fill and borders is written first, so it stays even when the picture is
		// skipped.
		createCell(gridCell, colIndex, rowIndex, new BoxStyle(gridCell), null, HorizontalAlignment.GENERAL,
				VerticalAlignment.TOP, (short) 0, false, image);
		if (image.getRenderer() == null) {
			return;
		}
		// An opaque image passes its backcolour to the renderer; other modes pass null.
		final DataRenderable renderer = rendererUtil.getImageDataRenderable(renderersCache, image.getRenderer(),
				new Dimension(image.getWidth(), image.getHeight()),
				ModeEnum.OPAQUE == image.getModeValue() ? image.getBackcolor() : null);
		final byte[] data = renderer == null ? null : renderer.getData(getJasperReportsContext());
		if (data == null) {
			return;
		}
		// JPEG and PNG bytes go in as they are; any other type is redrawn as PNG, and if that
		// yields nothing the original bytes are kept.
		final ImageTypeEnum type = JRTypeSniffer.getImageTypeValue(data);
		byte[] pictureData = data;
		if (type != ImageTypeEnum.JPEG && type != ImageTypeEnum.PNG) {
			final byte[] png = toPng(data);
			if (png != null) {
				pictureData = png;
			}
		}
		final int pictureType = type == ImageTypeEnum.JPEG ? Workbook.PICTURE_TYPE_JPEG : Workbook.PICTURE_TYPE_PNG;
		// Created on the first picture of a sheet and reused; createSheet resets it.
		if (patriarch == null) {
			patriarch = sheet.createDrawingPatriarch();
		}
		// addPicture returns the picture's index in the workbook, which the picture shape refers
		// to.
		patriarch.createPicture(createClientAnchor(gridCell, colIndex, rowIndex), workbook.addPicture(pictureData, pictureType));
	}

	private static byte[] toPng(byte[] data) {
		try {
			// ImageIO.read gives null when no reader knows the format and write gives false
			// without a PNG writer; both, like an IOException, give null.
			final BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) {
				return null;
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			return ImageIO.write(img, "png", out) ? out.toByteArray() : null;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void exportGenericElement(JRGenericPrintElement element, JRExporterGridCell gridCell, int colIndex,
			int rowIndex, int emptyCols, int yCutsRow, JRGridLayout layout) throws JRException {
		// Only a handler registered for this exporter's key that can write XLS draws the element;
		// otherwise no cell is written.
		final Object handler = GenericElementHandlerEnviroment.getInstance(getJasperReportsContext())
				.getElementHandler(element.getGenericType(), getExporterKey());
		if (handler instanceof GenericElementXlsHandler) {
			((GenericElementXlsHandler) handler).exportElement(exporterContext, element, gridCell, colIndex, rowIndex,
					emptyCols, yCutsRow, layout);
		}
	}

	/**
	 * Finishes a cell: sets its style. Subclasses may change the style before.
	 */
	protected void endCreateCell(final CellStyle cellStyle) {
		// Called only at the end of exportText, with the cell's final style.
		cell.setCellStyle(cellStyle);
	}

	/**
	 * Creates the current cell with its style, merging the cells the grid cell spans.
	 */
	private void createCell(JRExporterGridCell gridCell, int colIndex, int rowIndex, BoxStyle box, Font font,
			HorizontalAlignment hAlign, VerticalAlignment vAlign, short rotation, boolean wrap, JRPrintElement element) {
		// Collapsing turns every row span into 1 while column spans stay. Example: colSpan 3 and
		// rowSpan 2 at row 5, column 2 merge rows 5-6 and columns 2-4; with collapse on, only row
		// 5.
		final int rowSpan = isCollapseRowSpan ? 1 : gridCell.getRowSpan();
		if (gridCell.getColSpan() > 1 || rowSpan > 1) {
			sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex + rowSpan - 1, colIndex,
					colIndex + gridCell.getColSpan() - 1));
		}
		// Writes into the row set by setRowHeight, so that row must be current.
		cell = row.createCell(colIndex);
		cell.setCellStyle(getLoadedCellStyle(gridCell, box, font, hAlign, vAlign, rotation, wrap, element));
	}

	private void setCellFormat(CellStyle style, String pattern) {
		// Blank patterns keep the style unchanged.
		if (pattern == null || pattern.trim().length() == 0) {
			return;
		}
		final short format = dataFormat.getFormat(pattern);
		// A style that already has the format is kept, so no copy is made.
		if (style.getDataFormat() != format) {
			final CellStyle formatted = getLoadedCellStyle(style, format);
			cell.setCellStyle(formatted);
		}
	}

	private CellStyle getLoadedCellStyle(CellStyle style, short format) {
		// The '#' key form never clashes with the '|' keys of the other overload, though both
		// share one map; an equal base style and format reuse one clone.
		final String key = style.getIndex() + "#" + format;
		CellStyle formatted = loadedCellStyles.get(key);
		if (formatted == null) {
			formatted = workbook.createCellStyle();
			// The copy keeps the font, borders and alignment of the base style; only its data
			// format differs.
			formatted.cloneStyleFrom(style);
			formatted.setDataFormat(format);
			loadedCellStyles.put(key, formatted);
		}
		return formatted;
	}

	/**
	 * One style per distinct look: background, borders, font, alignment, rotation, wrapping and
	 * protection.
	 */
	private CellStyle getLoadedCellStyle(JRExporterGridCell gridCell, BoxStyle box, Font font, HorizontalAlignment hAlign,
			VerticalAlignment vAlign, short rotation, boolean wrap, JRPrintElement element) {
		// ignoreCellBackground drops the grid colour; whitePageBackground then fills uncoloured
		// cells white.
		Color backcolor = Boolean.TRUE.equals(sheetInfo.ignoreCellBackground) ? null : gridCell.getCellBackcolor();
		if (backcolor == null && Boolean.TRUE.equals(sheetInfo.whitePageBackground)) {
			backcolor = Color.white;
		}
		// -1 marks no fill and is checked below before a pattern is set.
		final short background = backcolor == null ? -1 : getWorkbookColor(backcolor).getIndex();
		// With borders ignored they drop out of the key too, so cells differing only in borders
		// share a style.
		final boolean borders = !Boolean.TRUE.equals(sheetInfo.ignoreCellBorder);
		// Without an element, locked, hidden and shrink are all false.
		final boolean locked = element != null && isCellLocked(element);
		final boolean hidden = element != null && isCellHidden(element);
		final boolean shrink = element != null && isShrinkToFit(element);
		// Every property the new style sets is in the key, so two cells share a style only when
		// all of them match.
		final String key = background + "|" + (borders ? box.toString() : "") + "|" + (font == null ? -1 : font.getIndex())
				+ "|" + hAlign + "|" + vAlign + "|" + rotation + "|" + wrap + locked + hidden + shrink;
		CellStyle style = loadedCellStyles.get(key);
		if (style == null) {
			style = workbook.createCellStyle();
			if (background >= 0) {
				style.setFillForegroundColor(background);
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}
			if (borders) {
				// Each side takes its style code and colour from the box arrays, indexed by the
				// BoxStyle side constants.
				style.setBorderTop(BorderStyle.valueOf(box.borderStyle[BoxStyle.TOP]));
				style.setTopBorderColor(box.borderColour[BoxStyle.TOP]);
				style.setBorderLeft(BorderStyle.valueOf(box.borderStyle[BoxStyle.LEFT]));
				style.setLeftBorderColor(box.borderColour[BoxStyle.LEFT]);
				style.setBorderBottom(BorderStyle.valueOf(box.borderStyle[BoxStyle.BOTTOM]));
				style.setBottomBorderColor(box.borderColour[BoxStyle.BOTTOM]);
				style.setBorderRight(BorderStyle.valueOf(box.borderStyle[BoxStyle.RIGHT]));
				style.setRightBorderColor(box.borderColour[BoxStyle.RIGHT]);
			}
			if (font != null) {
				style.setFont(font);
			}
			style.setAlignment(hAlign);
			style.setVerticalAlignment(vAlign);
			style.setRotation(rotation);
			style.setWrapText(wrap);
			style.setLocked(locked);
			style.setHidden(hidden);
			style.setShrinkToFit(shrink);
			loadedCellStyles.put(key, style);
		}
		return style;
	}

	/**
	 * The element's font, or a run's font where the run's attributes differ from it.
	 */
	private Font getLoadedFont(JRFont jrFont, float fontSize, Color forecolor, Map<Attribute, Object> attributes) {
		// Starts from the element's font and lets a run's attributes override each property
		// present in its map.
		String name = jrFont.getFontName();
		boolean bold = jrFont.isBold();
		boolean italic = jrFont.isItalic();
		boolean underline = jrFont.isUnderline();
		boolean strike = jrFont.isStrikeThrough();
		if (attributes != null) {
			if (attributes.get(TextAttribute.FAMILY) instanceof String) {
				name = (String) attributes.get(TextAttribute.FAMILY);
			}
			if (attributes.get(TextAttribute.SIZE) instanceof Number) {
				// A run's own size gets the same minus one as the element size when the fix is on.
				fontSize = ((Number) attributes.get(TextAttribute.SIZE)).floatValue() - (isFontSizeFixEnabled ? 1 : 0);
			}
			if (attributes.containsKey(TextAttribute.WEIGHT)) {
				// Any weight other than exactly WEIGHT_BOLD turns bold off; the same exact match
				// holds for posture, underline and strike below.
				bold = TextAttribute.WEIGHT_BOLD.equals(attributes.get(TextAttribute.WEIGHT));
			}
			if (attributes.containsKey(TextAttribute.POSTURE)) {
				italic = TextAttribute.POSTURE_OBLIQUE.equals(attributes.get(TextAttribute.POSTURE));
			}
			if (attributes.containsKey(TextAttribute.UNDERLINE)) {
				underline = TextAttribute.UNDERLINE_ON.equals(attributes.get(TextAttribute.UNDERLINE));
			}
			if (attributes.containsKey(TextAttribute.STRIKETHROUGH)) {
				strike = TextAttribute.STRIKETHROUGH_ON.equals(attributes.get(TextAttribute.STRIKETHROUGH));
			}
			if (attributes.get(TextAttribute.FOREGROUND) instanceof Color) {
				forecolor = (Color) attributes.get(TextAttribute.FOREGROUND);
			}
		}
		// No forecolour means black, matched to the nearest palette entry.
		final short color = getWorkbookColor(forecolor == null ? Color.black : forecolor).getIndex();
		// Height in twentieths of a point: 10.5 points give 210, and 11 points with the fix on
		// give 200.
		final short height = (short) (fontSize * 20);
		// Equal name, height, style flags and colour reuse one font.
		final String key = name + "|" + height + "|" + bold + italic + underline + strike + "|" + color;
		Font font = loadedFonts.get(key);
		if (font == null) {
			font = workbook.createFont();
			font.setFontName(name);
			font.setFontHeight(height);
			font.setBold(bold);
			font.setItalic(italic);
			font.setUnderline(underline ? Font.U_SINGLE : Font.U_NONE);
			font.setStrikeout(strike);
			font.setColor(color);
			loadedFonts.put(key, font);
		}
		return font;
	}

	private static HorizontalAlignment getHorizontalAlignment(TextAlignHolder align) {
		// LEFT and any other value map to LEFT.
		switch (align.horizontalAlignment) {
		case RIGHT:
			return HorizontalAlignment.RIGHT;
		case CENTER:
			return HorizontalAlignment.CENTER;
		case JUSTIFIED:
			return HorizontalAlignment.JUSTIFY;
		default:
			return HorizontalAlignment.LEFT;
		}
	}

	private static VerticalAlignment getVerticalAlignment(TextAlignHolder align) {
		// MIDDLE becomes CENTER; TOP and any other value map to TOP.
		switch (align.verticalAlignment) {
		case BOTTOM:
			return VerticalAlignment.BOTTOM;
		case MIDDLE:
			return VerticalAlignment.CENTER;
		case JUSTIFIED:
			return VerticalAlignment.JUSTIFY;
		default:
			return VerticalAlignment.TOP;
		}
	}

	private static short getRotation(TextAlignHolder align) {
		// LEFT turns text up to 90 degrees and RIGHT to -90; any other value gives 0, no rotation.
		switch (align.rotation) {
		case LEFT:
			return 90;
		case RIGHT:
			return -90;
		default:
			return 0;
		}
	}

	/**
	 * Excel border of a pen: none without width; double, dotted and dashed as drawn; solid lines
	 * thin below 1 point, medium below 2, else thick.
	 */
	public static short getBorderStyle(JRPen pen) {
		// A null width counts as 0, so no border. Examples: solid 0.5 gives THIN, 1.5 MEDIUM and 2
		// THICK; dashed 0.5 gives DASHED and 1 MEDIUM_DASHED; double and dotted ignore the width.
		final float lineWidth = pen.getLineWidth() == null ? 0f : pen.getLineWidth();
		if (lineWidth <= 0f) {
			return BorderStyle.NONE.getCode();
		}
		switch (pen.getLineStyleValue()) {
		case DOUBLE:
			return BorderStyle.DOUBLE.getCode();
		case DOTTED:
			return BorderStyle.DOTTED.getCode();
		case DASHED:
			return (lineWidth >= 1f ? BorderStyle.MEDIUM_DASHED : BorderStyle.DASHED).getCode();
		default:
			return (lineWidth >= 2f ? BorderStyle.THICK : lineWidth >= 1f ? BorderStyle.MEDIUM : BorderStyle.THIN).getCode();
		}
	}

	/**
	 * The colour of Excel's standard palette nearest to the given one.
	 */
	public static HSSFColor getWorkbookColor(Color awtColor) {
		// The lock covers both lookup and insert, so exporters on several threads can share the
		// map.
		synchronized (NEAREST_COLORS) {
			HSSFColor color = NEAREST_COLORS.get(awtColor);
			if (color == null) {
				int minDiff = Integer.MAX_VALUE;
				for (HSSFColor candidate : HSSFColor.getIndexHash().values()) {
					final short[] rgb = candidate.getTriplet();
					// Distance is the sum of the RGB differences: (250, 10, 10) against (255, 0,
					// 0) gives 5 + 10 + 10 = 25.
					final int diff = Math.abs(rgb[0] - awtColor.getRed()) + Math.abs(rgb[1] - awtColor.getGreen())
							+ Math.abs(rgb[2] - awtColor.getBlue());
					// The first candidate always beats MAX_VALUE, so color is set before any tie;
					// on equal distance the lower palette index wins, making the choice
					// independent of map order.
					if (diff < minDiff || (diff == minDiff && candidate.getIndex() < color.getIndex())) {
						minDiff = diff;
						color = candidate;
					}
				}
				NEAREST_COLORS.put(awtColor, color);
			}
			return color;
		}
	}
}
