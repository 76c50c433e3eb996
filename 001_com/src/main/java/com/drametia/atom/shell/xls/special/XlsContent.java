/*
 * Holds one parsed sheet: the header list that XlsProc is built from, the data rows the readers
 * walk, plus cell descriptors, an index list and a numbered list of header names built on demand.
 * Apart from that list it only stores and returns what its setters are given.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 此类包含从EXCEL中读入的ListingReader表格内容，主要有两部分，一部分是{@link XlsHeader}，另一部分则是{@link XlsRow}
 * 
 */
public class XlsContent {
    /**
     * 表头行
     */
    private List<XlsHeader> headers;
    /**
     * 放置的xlsRow行
     */
    private List<XlsRow> rows;

    /**
     * The source of getDescriptorItems; each descriptor gives one entry in the same order.
     */
    private List<CellDescriptor> cellDescriptors;

    private List<Integer> indexs;

    private String[] descriptorItems;

    public List<XlsHeader> getHeaders() {
        return headers;
    }

    public void setHeaders(List<XlsHeader> headers) {
        this.headers = headers;
    }

    public List<XlsRow> getRows() {
        return rows;
    }

    public void setRows(List<XlsRow> rows) {
        this.rows = rows;
    }

    public List<CellDescriptor> getCellDescriptors() {
        return cellDescriptors;
    }

    public void setCellDescriptors(List<CellDescriptor> cellDescriptors) {
        this.cellDescriptors = cellDescriptors;
    }

    /**
     * 按表头名称生成带序号的描述项，结果会被缓存
     */
    public String[] getDescriptorItems() {
        // The list is built only while the cache is empty, so later setCellDescriptors calls do
        // not change an already built result. Descriptors without a header name give "" and use no
        // number, e.g. headers A, null, B give "1、A", "", "2、B".
        if (CollectionUtil.isEmpty(descriptorItems)) {
            List<String> strs = new ArrayList<String>();
            if (cellDescriptors != null) {
                int pos = 1;
                for (CellDescriptor descriptor : cellDescriptors) {
                    if (descriptor.getHeaderName() != null) {
                        strs.add(String.format("%d、%s", pos++, descriptor.getHeaderName()));
                    } else {
                        strs.add("");
                    }
                }
            }
            descriptorItems = strs.toArray(new String[] {});
            return descriptorItems;
        }
        return descriptorItems;
    }

    public List<Integer> getIndexs() {
        return indexs;
    }

    public void setIndexs(List<Integer> indexs) {
        this.indexs = indexs;
    }
}
