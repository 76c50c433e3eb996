/*
 * Binds the shared spreadsheet exporter to the xlsx format, using XSSF workbooks, rich-text
 * strings and anchors, and sets column widths itself.
 */
package com.drametia.atom.shell.report.export;

import net.sf.jasperreports.engine.export.JRExporterGridCell;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class JRXlsExporterX extends AbstractJRXlsExporterEx {

    public static final String XLSX_EXPORTER_KEY = "net.sf.jasperreports.xlsx";

    @Override
    public String getExporterKey() {
        return XLSX_EXPORTER_KEY;
    }

    @Override
    protected Workbook createWork() {
        return new XSSFWorkbook();
    }

    @Override
    protected void setStringCellValue(String textStr) {
        cell.setCellValue(new XSSFRichTextString(textStr));
    }

    @Override
    protected void setColumnWidth(int col, int width, boolean autoFit) {
        // POI widths are in 1/256 of a character. Each width unit becomes 46 of these, so a width
        // of 100 gives 4600. The result is capped at 0xFF00, which is 255 characters, the widest
        // column POI accepts.
        sheet.setColumnWidth(col, Math.min(46 * width, 0xFF00));
    }

    @Override
    protected RichTextString createRichTextString(String text) {
        return new XSSFRichTextString(text);
    }

    @Override
    protected ClientAnchor createClientAnchor(JRExporterGridCell gridCell, int colIndex, int rowIndex) {
        // Uses the same anchor rule as the xls exporter: the end column is the start column plus
        // the column span, and the end row adds one row, or the row span when row spans are not
        // collapsed.
        return new XSSFClientAnchor(0, 0, 0, 0, (short) colIndex, rowIndex, (short) (colIndex + gridCell.getColSpan()),
                rowIndex + (isCollapseRowSpan ? 1 : gridCell.getRowSpan()));
    }
}
