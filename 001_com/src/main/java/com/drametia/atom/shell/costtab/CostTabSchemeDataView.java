/*
 * Reads SchemeItem rows for the grid: the "data.name" and "data.value" properties map to the
 * item's getters. Any other property, or any other row type, falls back to EasyDataViewer.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.shell.excel.scan.SchemeItem;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class CostTabSchemeDataView extends EasyDataViewer {

    @Override
    public Object getFieldValue(Object data, String property) {
        if (!(data instanceof SchemeItem)) {
            return super.getFieldValue(data, property);
        }
        SchemeItem schemeItem = (SchemeItem) data;
        if ("data.name".equals(property)) {
            return schemeItem.getName();
        }
        if ("data.value".equals(property)) {
            return schemeItem.getValue();
        }
        return super.getFieldValue(data, property);
    }

}
