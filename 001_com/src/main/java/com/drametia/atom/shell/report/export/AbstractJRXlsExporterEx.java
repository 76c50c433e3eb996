/*
 * Exports JasperReports pages to Excel sheets on top of DrametiaJRXlsExporter. exportPage lays
 * each page out as a grid and drops trailing footer-only rows. It writes the remaining rows to the
 * current sheet, skipping removable empty rows and columns, and passes each element cell to the
 * export method for its type. Text export routes page-footer and page-number text into the sheet's
 * printed header and footer. It also records header rows so they repeat on every printed page.
 * createSheet resets the per-sheet state (lastIndex, isRemoveEmptySpaceBetweenRows,
 * isFontSizeFixEnabled, autoAdjustFont) that exportText changes while a sheet is written.
 * initReport decides per report whether every page goes on one sheet.
 */
package com.drametia.atom.shell.report.export;

import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintEllipse;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintRectangle;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.Cut;
import net.sf.jasperreports.engine.export.CutsInfo;
import net.sf.jasperreports.engine.export.Grid;
import net.sf.jasperreports.engine.export.GridRow;
import net.sf.jasperreports.engine.export.JRExporterGridCell;
import net.sf.jasperreports.engine.export.JRGridLayout;
import net.sf.jasperreports.engine.export.OccupiedGridCell;
import net.sf.jasperreports.engine.export.XlsRowLevelInfo;
import net.sf.jasperreports.engine.export.data.NumberTextValue;
import net.sf.jasperreports.engine.export.data.TextValue;
import net.sf.jasperreports.engine.fill.JRTemplatePrintRectangle;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.export.XlsReportConfiguration;

import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HeaderFooter;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public abstract class AbstractJRXlsExporterEx extends DrametiaJRXlsExporter {

    /**
     * 	页眉/列头占用的行数，用于设置重复打印行
     */
    private int lastIndex = 0;
    /**
     *	是否自动调整字体
     */
    private boolean autoAdjustFont = true;
    /**
     *  是否小号字
     */
    private boolean smallFont = autoAdjustFont;

    /**
     * 	全部数据是否在同一个sheet里面
     */
    protected boolean allInOnSheet = false;

    @Override
    protected void setColumnWidth(int col, int width, boolean autoFit) {
        super.setColumnWidth(col, width, autoFit);
    }

	/**
	 * Right-aligned text that NumberUtil.isDouble accepts becomes a numeric cell value with no
	 * pattern. For example, "12.50" aligned right is stored as 12.5. Any other text, including
	 * "12.50" aligned left, falls through to the superclass.
	 */
	@Override
	protected TextValue getTextValue(final JRPrintText textElement, final String textStr) {
		final HorizontalTextAlignEnum alignment = textElement.getHorizontalTextAlign();
		if (alignment == HorizontalTextAlignEnum.RIGHT && NumberUtil.isDouble(textStr)) {
			return new NumberTextValue(textStr, Double.valueOf(textStr), null);
		}
		return super.getTextValue(textElement, textStr);
	}

	@Override
	protected int exportPage(final JRPrintPage page, CutsInfo xCuts, int startRow, String defaultSheetName)
			throws JRException {
		final XlsReportConfiguration configuration = getCurrentItemConfiguration();
		final int maxRowsPerSheet = getMaxRowsPerSheet();
		final boolean isRemoveEmptySpaceBetweenColumns = configuration.isRemoveEmptySpaceBetweenColumns();

		// Offsets that are not configured count as 0. When xCuts is passed in, the page is laid
		// out on the column cuts of earlier pages.
		final JRGridLayout layout = new JRGridLayout(
				this.getNature(),
				page.getElements(),
				jasperPrint.getPageWidth(),
				jasperPrint.getPageHeight(),
				configuration.getOffsetX() == null ? 0 : configuration.getOffsetX(),
				configuration.getOffsetY() == null ? 0 : configuration.getOffsetY(),
				xCuts
				);

		final Grid grid = layout.getGrid();
		// A null xCuts marks the first page of an export item; its own layout then supplies the
		// column cuts for this and later pages.
		boolean createXCuts = (xCuts == null);
		if (createXCuts) {
			xCuts = layout.getXCuts();
		}
		final CutsInfo yCuts = layout.getYCuts();

		// A page starting at row 0, or over the maximum row count, goes on a new sheet with the
		// column widths; the sheet name takes a repeat counter.
		if (createXCuts || startRow == 0 || (maxRowsPerSheet > 0 && startRow >= maxRowsPerSheet)) {
			exportSheet(xCuts, yCuts, 0, defaultSheetName);
			startRow = 0;
		}

		GridRow gridRow;
		JRExporterGridCell gridCell;

		int rowIndex = startRow;
		// 已跳过的行数
		int rowSpanIndex = 0;
		int emptyCellColSpan = 0;
		int emptyCellWidth = 0;
		int emptyCols = 0;

		// Rows from decideLength onward hold only filler or page-footer content and are never
		// written.
		int decideLength = decideLength(grid);
		for (int i = 0; i < decideLength; i++)
		{
			// Grid row i maps to sheet row i minus the rows skipped so far, plus startRow. For
			// example, startRow 10, i = 5 and two skipped rows give sheet row 13.
			rowIndex = i - rowSpanIndex + startRow;

			// A break cut starts a new sheet at this grid row. Setting rowSpanIndex to i makes the
			// formula above give 0 for row i, so the new sheet is filled from its first row.
			if (yCuts.getCut(i).isBreak()) {
				exportSheet(xCuts, yCuts, i, defaultSheetName);
				startRow = 0;
				rowIndex = 0;
				rowSpanIndex = i;
			}

			// A row is written if its cut has content. An empty row is also written when empty
			// rows are kept or the row is spanned, but only while row-span collapsing is off.
			// Otherwise it only adds to rowSpanIndex, which shifts the later rows up.
			if ( (yCuts.getCut(i).isCutNotEmpty()) ||
					((!isRemoveEmptySpaceBetweenRows || yCuts.getCut(i).isCutSpanned()) && !isCollapseRowSpan))
			{
                gridRow = grid.getRow(i);
                emptyCellWidth = 0;
                emptyCellColSpan = 0;

				// The first row of the page only makes sure the sheet row exists, so it keeps its
				// current height. Each later row gets its height from the grid, or the layout's
				// maximum height when row spans are collapsed.
				if (rowIndex == startRow)
                {
					row = sheet.getRow(rowIndex);
					if (row == null) row = sheet.createRow(rowIndex);
				}
                else
                {
					setRowHeight(rowIndex, isCollapseRowSpan ? layout.getMaxRowHeight(i) : JRGridLayout.getRowHeight(gridRow), yCuts.getCut(i), null);
                }

                // emptyCols restarts for every row, because the count is rebuilt from column 0 for
                // each row.
                emptyCols = 0;
				for(int x = 0; x < gridRow.size(); x++)
                {
					// Running count of removable empty columns up to and including x; the sheet
					// column is x less that count.
					final Cut xCut = xCuts.getCut(x);
					final boolean emptyCol = isRemoveEmptySpaceBetweenColumns && (!xCut.isCutNotEmpty()) && (!xCut.isCutSpanned());
					emptyCols += emptyCol ? 1 : 0;
					final int j = x - emptyCols;
                    {
						gridCell = gridRow.get(x);
						if(gridCell.getType() == JRExporterGridCell.TYPE_OCCUPIED_CELL)
						{
                            if (emptyCellColSpan > 0) {
                                emptyCellColSpan = 0;
                            }

							addOccupiedCell((OccupiedGridCell)gridCell, j, rowIndex);
						}
						else
						{
							if(gridCell.getType() == JRExporterGridCell.TYPE_ELEMENT_CELL)
							{
                                if (emptyCellColSpan > 0) {
                                    emptyCellColSpan = 0;
                                }
								// 处理wrapper
								final JRPrintElement element = gridCell.getElement();
								// Ellipses are exported as rectangles. Image and generic elements
								// also get the empty-column count, grid row and layout, so they
								// can work out their spans. Elements of any other type are not
								// written.
								if (element instanceof JRPrintLine)
									this.exportLine(
										(JRPrintLine)element,
										gridCell,
										j,
										rowIndex);
								else if (element instanceof JRPrintRectangle)
									this.exportRectangle(
										(JRPrintRectangle)element,
										gridCell,
										j,
										rowIndex);
								else if (element instanceof JRPrintEllipse)
									this.exportRectangle(
										(JRPrintEllipse)element,
										gridCell,
										j,
										rowIndex);
								else if (element instanceof JRPrintImage)
									this.exportImage(
										(JRPrintImage)element,
										gridCell,
										j,
										rowIndex,
										emptyCols, i, layout);
								else if (element instanceof JRPrintText)
									this.exportText(
										(JRPrintText)element,
										gridCell,
										j,
										rowIndex);
								else if (element instanceof JRPrintFrame)
									this.exportFrame(
										(JRPrintFrame)element,
										gridCell,
										j,
										rowIndex);
								else if (element instanceof JRGenericPrintElement)
									this.exportGenericElement(
										(JRGenericPrintElement)element,
										gridCell,
										j,
										rowIndex, emptyCols, i, layout);

							} else {
								// Empty cells in a column being removed write nothing, so they
								// leave no blank cell in the sheet.
								emptyCellColSpan++;
								emptyCellWidth += gridCell.getWidth();
								if (!emptyCol) {
									addBlankCell(gridCell, j, rowIndex);
								}
							}
						}
					}
				}
				// After a written row, rowIndex points at the next free sheet row, and that value
				// is what the method returns.
				rowIndex++;
            } else {
				rowSpanIndex++;
            }
		}

        // In one-sheet mode each page ends with a row break after its last written row, so pages
        // still print separately. When no row was written, no break is set.
        if (allInOnSheet && rowIndex != startRow) {
            sheet.setRowBreak(rowIndex - 1);
        }
        return rowIndex;
	}

    @Override
    protected void setRowHeight(int rowIndex, int lastRowHeight, Cut yCut, XlsRowLevelInfo levelInfo) {
        row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        row.setHeightInPoints(lastRowHeight * 1.1f);
    }

    /**
     * Scans upward from the last grid row and returns how many leading rows to export. A row
     * counts as filler when each of its cells is occupied, empty, a template rectangle or from the
     * page-footer band. The first row with any other cell stops the scan. For example, 10 rows
     * whose last two are footer-only give 8, and an empty grid gives 0. Each page-footer element
     * met during the scan is sent to setFooter.
     */
    private int decideLength(Grid grid) {
        int length = grid.getRowCount();
        GridRow gridRow;
        for(int i = grid.getRowCount() - 1; i >= 0; i--)
        {
            gridRow = grid.getRow(i);
            boolean bl = true;
            for (int k = 0; k < gridRow.size(); k++) {
                JRExporterGridCell cell = gridRow.get(k);
                if ((cell.getType() == JRExporterGridCell.TYPE_OCCUPIED_CELL) ||
                        (cell.getType() == JRExporterGridCell.TYPE_EMPTY_CELL)) {
                    continue;
                }

                JRPrintElement ele = cell.getElement();
                if ((ele instanceof JRTemplatePrintRectangle)){
                    continue;
                }
                if (ele != null && ele.getOrigin() != null) {
                    JROrigin origin = ele.getOrigin();
                    if (origin.getBandTypeValue() == BandTypeEnum.PAGE_FOOTER) {
                        setFooter(ele);
                        continue;
                    }
                }

                bl = false;
                break;
            }

            if (!bl) {
                break;
            }
            length = i;
        }

        return length;
    }

    /**
     * Only text elements can feed the printed footer; other footer elements are ignored.
     */
    private void setFooter(JRPrintElement element) {
        if (!(element instanceof JRPrintText)) {
            return;
        }

        JRPrintText text = (JRPrintText)element;
        setPageFooter(text);
    }

    private String getSheetName(String sheetName) {
        if (StringUtil.isStringEmptyOrNull(sheetName) &&
                sheetNames != null && sheetNamesIndex < sheetNames.length) {
            sheetName = sheetNames[sheetNamesIndex];
        }

        if (sheetName == null) {
            return "Page " + (sheetIndex + 1);
        }

        Integer crtIndex = Integer.valueOf(1);
        String txtIndex = "";
        if (sheetNamesMap.containsKey(sheetName)) {
            crtIndex = sheetNamesMap.get(sheetName) + 1;
            txtIndex = String.valueOf(crtIndex);
        }

        sheetNamesMap.put(sheetName, crtIndex);

        String name = sheetName;
        if (txtIndex.length() > 0) {
            name += (" " + txtIndex);
        }

        // excel中sheet页名称不允许超过31个字符
        if (name.length() > 31) {
            name = (sheetName + " ").substring(0, 31 - txtIndex.length()) + txtIndex;
        }

        return name;
    }

    private boolean isCover = false;

    @Override
    public void exportText(JRPrintText textElement,
                           JRExporterGridCell gridCell, int colIndex, int rowIndex)
            throws JRException {
        JRPropertiesMap map = textElement.getPropertiesMap();
        if (map != null) {
            if ("cover".equals(map.getProperty("drametia.cover"))) {
                isCover = true;
            }
        }
        // Each text starts from the report-level font setting, because the column-header case
        // below changes the flag for one call only.
        isFontSizeFixEnabled = autoAdjustFont;
        // Across several sheets, the page-number element is blanked in the grid and shown instead
        // as "page X of Y" on the right of the printed header, using Excel's page fields. It also
        // turns on empty-row removal until the next sheet is created.
        if (!allInOnSheet && "Page_NumType".equals(textElement.getKey())) {
            isRemoveEmptySpaceBetweenRows = true;
            textElement.setText("");
            sheet.getHeader().setRight(headerFooterStr(String.format("第%s页 共%s页    ", HeaderFooter.page(), HeaderFooter.numPages())));
        }
        JROrigin origin = textElement.getOrigin();
        // Text without a band origin stops here and is not written to any cell.
        if (origin == null) {
            return;
        }
        BandTypeEnum band = origin.getBandTypeValue();
        if (!isAllInOneSheet()) {
            // lastIndex tracks one past the lowest header row seen. For example, header text on
            // rows 0 and 2 gives 3. The first text from any band other than title or header then
            // makes rows "1:3" repeat on every printed page. lastIndex becomes -1 so this happens
            // only once, until createSheet resets it to 0.
            if (band == BandTypeEnum.PAGE_HEADER || band == BandTypeEnum.COLUMN_HEADER) {
                lastIndex = Math.max(lastIndex, rowIndex + 1);
            } else {
                if (band != BandTypeEnum.TITLE && lastIndex > 0) {
                    sheet.setRepeatingRows(CellRangeAddress.valueOf(String.format("1:%d", lastIndex)));
                    lastIndex = -1;
                }
            }
        }


        // Page-footer text goes to the printed footer instead of a cell, and a row break is placed
        // after its row.
        if (band == BandTypeEnum.PAGE_FOOTER) {
            setPageFooter(textElement);
            sheet.setRowBreak(rowIndex);
            return;
        }
        // Column-header text is always font-fixed; the earlier flag is restored after the
        // superclass writes the cell.
        boolean origState = isFontSizeFixEnabled;
        if (band == BandTypeEnum.COLUMN_HEADER) {
            isFontSizeFixEnabled = true;
        }

        super.exportText(textElement, gridCell, colIndex, rowIndex);

        isFontSizeFixEnabled = origState;
    }

    /**
     * 仅用于记录allInOnSheet的初始值，实际值以jasperPrint中的设置为准
     */
    private boolean backAllInOnSheet = allInOnSheet;

    @Override
    protected void initReport() {
        // The "oneSheet" print property, read case-insensitively as "true", forces one-sheet mode
        // for this report. Otherwise the value set through setAllInOneSheet is used. This is
        // decided before super.initReport so that sheet creation sees it.
        allInOnSheet = false;
        String oneSheetStr = jasperPrint.getProperty("oneSheet");
        if (oneSheetStr != null && Boolean.valueOf(oneSheetStr)) {
            allInOnSheet = true;
        } else {
            allInOnSheet = backAllInOnSheet;
        }
        super.initReport();
    }

    /**
     * Left and center alignment map to the matching footer section; any other alignment, including
     * none, goes to the right. A later footer text with the same alignment overwrites the earlier
     * one, and empty non-page-number text leaves the footer unchanged.
     */
    private void setPageFooter(JRPrintText textElement) {
        HorizontalTextAlignEnum alignEnum = textElement.getHorizontalTextAlign();
        if ("Page_NumType".equals(textElement.getKey())) {
            String text = headerFooterStr(String.format("第%s页 共%s页    ", HeaderFooter.page(), HeaderFooter.numPages()));
            if (alignEnum == HorizontalTextAlignEnum.LEFT) {
                sheet.getFooter().setLeft(text);
            } else if (alignEnum == HorizontalTextAlignEnum.CENTER) {
                sheet.getFooter().setCenter(text);
            } else {
                sheet.getFooter().setRight(text);
            }
        } else {
            String text = textElement.getFullText();
            if (StringUtil.isStringEmptyOrNull(text)) {
                return;
            }
            if (alignEnum == HorizontalTextAlignEnum.LEFT) {
                sheet.getFooter().setLeft(text);
            } else if (alignEnum == HorizontalTextAlignEnum.CENTER) {
                sheet.getFooter().setCenter(text);
            } else {
                sheet.getFooter().setRight(text);
            }
        }
    }

    /**
     * Adds Excel header/footer codes for the 宋体 font in Normal style at size 9 before the text.
     */
    private String headerFooterStr(String text) {
        return new StringBuilder().append(HSSFHeader.font("宋体", "Normal"))
                .append(HSSFHeader.fontSize((short) 9))
                .append(text).toString();
    }

    @Override
    protected void createSheet(CutsInfo xCuts, SheetInfo sheetInfo)
    {
        // The per-sheet state changed while the previous sheet was written is reset right after
        // the superclass creates the sheet. This includes restoring autoAdjustFont from smallFont
        // and clearing lastIndex, so repeating rows are found again.
        super.createSheet(xCuts, sheetInfo);
        isRemoveEmptySpaceBetweenRows = false;
        isFontSizeFixEnabled = true;
        autoAdjustFont = smallFont;
        lastIndex = 0;
        sheet.setVerticallyCenter(false);
        sheet.setHorizontallyCenter(true);
        sheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
        // The two margin sets differ only in the header and bottom margins; one-sheet mode uses no
        // bottom margin.
        if (allInOnSheet) {
            sheet.setMargin(Sheet.HeaderMargin, 0.9683794466403164);
            sheet.setMargin(Sheet.FooterMargin, 0.3952569169960475);
            sheet.setMargin(Sheet.TopMargin, 0.11857707509881424);
            sheet.setMargin(Sheet.BottomMargin, 0.0);
            sheet.setMargin(Sheet.LeftMargin, 0.0790513833992095);
            sheet.setMargin(Sheet.RightMargin, 0.0790513833992095);
        } else {
            sheet.setMargin(Sheet.HeaderMargin, 0.9090909090909091);
            sheet.setMargin(Sheet.FooterMargin, 0.3952569169960475);
            sheet.setMargin(Sheet.TopMargin, 0.11857707509881424);
            sheet.setMargin(Sheet.BottomMargin, 0.47430830039525695);
            sheet.setMargin(Sheet.LeftMargin, 0.0790513833992095);
            sheet.setMargin(Sheet.RightMargin, 0.0790513833992095);
        }

    }

    @Override
    protected void endCreateCell(final CellStyle cellStyle)
    {
        // Any format containing '#' is replaced by General with wrapped text before the superclass
        // finishes the style. For example, "#,##0.00" is dropped, so the cell shows its raw value.
        String format = cellStyle.getDataFormatString();
        if (format != null) {
            if (format.contains("#")) {
                cellStyle.setDataFormat(dataFormat.getFormat("General"));
                cellStyle.setWrapText(true);
            }
        }
        super.endCreateCell(cellStyle);
    }

    /**
     * smallFont keeps the value so that createSheet can restore autoAdjustFont on every new sheet.
     */
    public void setAutoAdjustFont(boolean enabled) {
    	this.autoAdjustFont = enabled;
    	this.smallFont = enabled;
    }

    public boolean isAllInOneSheet() {
        return allInOnSheet;
    }

    /**
     * The value is also kept as the fallback that initReport uses when a report has no true
     * "oneSheet" property.
     */
    public void setAllInOneSheet(boolean allInOneSheet) {
        this.allInOnSheet = allInOneSheet;
        this.backAllInOnSheet = allInOneSheet;
    }

    
}
