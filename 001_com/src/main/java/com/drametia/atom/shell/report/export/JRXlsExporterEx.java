/*
 * Binds the shared spreadsheet exporter to the binary xls format: it creates HSSF workbooks,
 * rich-text strings and picture anchors, and reports the xls exporter key.
 */
package com.drametia.atom.shell.report.export;

import net.sf.jasperreports.engine.export.JRExporterGridCell;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;

public class JRXlsExporterEx extends AbstractJRXlsExporterEx {

    public static final String XLS_EXPORTER_KEY = "net.sf.jasperreports.xls";

    @Override
    protected Workbook createWork() {
        return new HSSFWorkbook();
    }

    @Override
    protected void setStringCellValue(String textStr) {
        cell.setCellValue(new HSSFRichTextString(textStr));
    }

    @Override
    public String getExporterKey() {
        return XLS_EXPORTER_KEY;
    }

    @Override
    protected RichTextString createRichTextString(String text) {
        return new HSSFRichTextString(text);
    }

    @Override
    protected ClientAnchor createClientAnchor(JRExporterGridCell gridCell, int colIndex, int rowIndex) {
        // Anchors an element from its top-left cell to the cell just past its span, with zero
        // offsets inside the cells. For column 2, row 5, colspan 3 and rowspan 2 the anchor runs
        // over columns 2 to 5 and rows 5 to 7, or rows 5 to 6 when row spans are collapsed.
        return new HSSFClientAnchor(0, 0, 0, 0, (short) colIndex, rowIndex, (short) (colIndex + gridCell.getColSpan()),
                rowIndex + (isCollapseRowSpan ? 1 : gridCell.getRowSpan()));
    }
}
