/*
 * Turns sheets of a POI workbook into XlsContent objects. For each sheet, HeaderAnalyzer finds the
 * header cells and the expected headers are copied from the IXlsRowIdentify. Every existing row is
 * then read into XlsRow cells, and rows and headers are handed to identify before being stored.
 * The workbook overload links headers to columns through an index list, where 0 means not found.
 * The Sheet overload instead writes the matched column index into each header copy. Descriptor
 * lists always begin with an empty placeholder, and a third overload skips header detection and
 * uses headers supplied by the caller.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.CellType;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.shell.xls.special.XlsContent;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class XLSContentUtil {
    /**
     * Builds one content per sheet name, in list order; a repeated name yields a repeated entry.
     */
    public static List<XlsContent> createXlsContents(IXlsRowIdentify identify, Workbook workbook, List<String> sheetNames, boolean isB11) {
        List<XlsContent> contents = new ArrayList<XlsContent>();
        for (String sheetName : sheetNames) {
            contents.add(createXlsContent(identify, workbook, sheetName, isB11));
        }
        return contents;
    }

    public static XlsContent createXlsContent(IXlsRowIdentify identify, Workbook workbook, String sheetName,
                                              boolean isB11) {
        XlsContent xlsContent = new XlsContent();
        Sheet sheet = workbook.getSheet(sheetName);

        // Descriptors come first because both the header matching and the index list are computed
        // from them.
        List<CellDescriptor> cellDescriptors = getCellDescriptors(isB11, sheet);
        List<XlsHeader> headers = fillXlsHeaders(identify, sheet, cellDescriptors);
        List<Integer> indexs = getIndexs(headers, cellDescriptors);
        List<XlsRow> xlsRows = fillXlsRows(sheet);

        // Runs after rows and headers are complete, so whatever identify changes on them is what
        // gets stored in the content.
        identify.identify(xlsRows, headers);

        xlsContent.setHeaders(headers);
        xlsContent.setRows(xlsRows);
        xlsContent.setCellDescriptors(cellDescriptors);
        xlsContent.setIndexs(indexs);
        return xlsContent;
    }

    /**
     * Instead of an index list, matchHeaders stamps sheet column indexes onto the header copies;
     * no indexs are set on this content.
     */
    public static XlsContent createXlsContent(IXlsRowIdentify identify, Sheet sheet,
                                              boolean isB11) {
        XlsContent xlsContent = new XlsContent();

        List<CellDescriptor> cellDescriptors = getCellDescriptors(isB11, sheet);
        List<XlsHeader> headers = fillXlsHeaders(identify, sheet, cellDescriptors);
        matchHeaders(cellDescriptors, headers);
        List<XlsRow> xlsRows = fillXlsRows(sheet);

        identify.identify(xlsRows, headers);

        xlsContent.setHeaders(headers);
        xlsContent.setRows(xlsRows);
        xlsContent.setCellDescriptors(cellDescriptors);
        return xlsContent;
    }

    /**
     * For each descriptor with a non-empty name (newlines removed), the first matching header
     * takes that descriptor's column index, and continue OUT moves on to the next descriptor. A
     * header matched by several descriptors keeps the column of the last one. Headers matched by
     * none keep the column index they were copied with. For example, a descriptor named "Na\nme"
     * is compared as "Name".
     */
    private static void matchHeaders(List<CellDescriptor> cellDescriptors,
        List<XlsHeader> headers) {
        OUT: for (int index = 0; index < cellDescriptors.size(); index++) {
            CellDescriptor descriptor = cellDescriptors.get(index);
            if(!StringUtil.isStringEmptyOrNull(descriptor.getHeaderName())) {
                for(XlsHeader header : headers) {
                    if(header.matches(descriptor.getHeaderName().replaceAll("\n", ""))) {
                        int columnIndex = descriptor.getColumnIndex();
                        header.setColumnIndex(columnIndex);
                        continue OUT;
                    }
                }
            }
        }
    }

    /**
     * The list returned by the analyzer must accept add(0, ...). The null-named placeholder shifts
     * every detected descriptor up by one. It is skipped by both matching loops because its name
     * is empty, which lets getIndexs use 0 as its not-found value.
     */
    private static List<CellDescriptor> getCellDescriptors(boolean isB11, Sheet sheet) {
        HeaderAnalyzer analyzer = new HeaderAnalyzer(isB11);
        List<CellDescriptor> cellDescriptors =
                analyzer.findHeaderCellDescriptor(sheet);

        CellDescriptor emptyCell = new CellDescriptor();
        emptyCell.setHeaderName(null);
        cellDescriptors.add(0, emptyCell);
        return cellDescriptors;
    }

    /**
     * Passes the caller's own headers list to identify and the content, not copies as the other
     * overloads do; no descriptors or indexs are set.
     */
    public static XlsContent createXlsContent(IXlsRowIdentify identify, Workbook workbook, String sheetName,
                                              List<XlsHeader> headers, boolean isB11) {
        XlsContent xlsContent = new XlsContent();
        Sheet sheet = workbook.getSheet(sheetName);
        List<XlsRow> xlsRows = fillXlsRows(sheet);

        identify.identify(xlsRows,headers);

        xlsContent.setHeaders(headers);
        xlsContent.setRows(xlsRows);
        return xlsContent;
    }

    private static List<XlsHeader> fillXlsHeaders(IXlsRowIdentify identify, Sheet hsheet,
                                                  List<CellDescriptor> cellDescriptors) {
        return (initHeadersFrom(identify));
    }

    /**
     * Builds a new list with getCopy of each header from identify, in the same order; matchHeaders
     * later changes the items of this list.
     */
    private static List<XlsHeader> initHeadersFrom(IXlsRowIdentify identify) {
        List<XlsHeader> headers = new ArrayList<XlsHeader>();
        for (XlsHeader xlsHeader : identify.getHeaders()) {
            headers.add(xlsHeader.getCopy());
        }
        return headers;
    }

    /**
     * Yields one entry per header, in header order. Each entry is the position in cellDescriptors
     * of the first descriptor whose newline-stripped name the header matches, or 0 if none
     * matches. The value is a list position, not a sheet column. Example: headers [Code, Qty] and
     * descriptors [placeholder, "Code", "Name"] give [1, 0]. Empty headers or descriptors give an
     * empty list.
     */
    private static List<Integer> getIndexs(List<XlsHeader> headers, List<CellDescriptor> cellDescriptors) {
        List<Integer> indexs = new ArrayList<Integer>();
        if (CollectionUtil.isEmpty(headers) || CollectionUtil.isEmpty(cellDescriptors)) {
            return indexs;
        }
        boolean found = false;
        for (XlsHeader header : headers) {
            found = false;
            for (int index = 0; index < cellDescriptors.size(); index++) {
                CellDescriptor descriptor = cellDescriptors.get(index);
                if (StringUtil.isStringEmptyOrNull(descriptor.getHeaderName())) {
                    continue;
                }
                if (header.matches(descriptor.getHeaderName().replaceAll("\n", ""))) {
                    indexs.add(index);
                    found = true;
                    break;
                }
            }
            if (!found) {
                indexs.add(0);
            }
        }
        return indexs;
    }

    private static List<XlsRow> fillXlsRows(Sheet hsheet) {
        // The range mapping is built once per sheet and looked up for every cell in fillRow.
        Map<Long, CellRangeAddress> rangeMapping = HSSFUtil.generateRangeMapping(hsheet);

        List<XlsRow> currentRows = new ArrayList<XlsRow>();
        // Walks rows 0 through getLastRowNum inclusive. Null rows are skipped, so a row's position
        // in the result need not equal its sheet row number.
        for (int rowNumOfSheet = 0; rowNumOfSheet <= hsheet.getLastRowNum(); rowNumOfSheet++) {
            Row hRow = hsheet.getRow(rowNumOfSheet);
            if (hRow != null) {
                int colNum = 0;
                if (hRow.getLastCellNum() > colNum) {
                    colNum = hRow.getLastCellNum();
                }
                XlsRow xlsRow = fillRow(hRow, rangeMapping);
                currentRows.add(xlsRow);
            }
        }
        return currentRows;
    }

    /**
     * Creates one XlsCell per column from 0 to getLastCellNum minus one, which in POI is one past
     * the last cell index. So a row with cells only in columns 0 and 3 gives four cells, and
     * columns 1 and 2 have text "" and no colspan flag. This keeps each list position equal to its
     * sheet column.
     */
    private static XlsRow fillRow(Row hRow, Map<Long, CellRangeAddress> rangeMapping) {
        List<XlsCell> cells = new ArrayList<XlsCell>();
        XlsRow row = new XlsRow(cells);
        int rowNo = hRow.getRowNum();
        for (int cellNumOfSheet = 0; cellNumOfSheet < hRow.getLastCellNum(); cellNumOfSheet++) {
            org.apache.poi.ss.usermodel.Cell hcell = hRow.getCell(cellNumOfSheet);
            XlsCell cell = new XlsCell();
            String cellValue = "";
            boolean isColspanCell = false;
            if (hcell != null) {
                CellType curType = CellType.getCellType(hcell);
                cellValue = CellType.getCellValue(hcell, curType);

                // A cell is flagged as colspan only when its row/column key from HSSFUtil is
                // present in the sheet's range mapping.
                final long hashKey = HSSFUtil.getHashKeyByIndex(rowNo, hcell.getColumnIndex());
                isColspanCell = rangeMapping.containsKey(hashKey);
            }
            cell.setText(cellValue);
            cell.setColspanCell(isColspanCell);
            row.addCell(cell);
        }
        return row;
    }

    /**
     * Keyed by sheet name in a HashMap, so a repeated name keeps only the last content and
     * iteration order is not the list order.
     */
    public static Map<String, XlsContent> createContentMap(IXlsRowIdentify identify, Workbook workbook, List<String> sheetNames, boolean isB11) {
        Map<String, XlsContent> map = new HashMap<String, XlsContent>();
        for (String sheetName : sheetNames) {
            map.put(sheetName, createXlsContent(identify, workbook, sheetName, isB11));
        }
        return map;
    }


}
