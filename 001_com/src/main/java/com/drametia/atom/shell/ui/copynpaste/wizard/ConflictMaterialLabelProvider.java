/*
 * Chooses a cell style for the conflict grid. Child rows, which have no children, always get
 * UNEDITABLE_CELL. Parent rows get REGULAR_CELL in the name and marketPrice columns. Every other
 * case falls back to the superclass.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

public class ConflictMaterialLabelProvider extends DefaultColumnLabelProvider {
    public ConflictMaterialLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
        super(fieldName, dataViewers);
    }

    public String getStyleName(Object element) {
        if (element instanceof MaterialCombineItem) {
            MaterialCombineItem mci = (MaterialCombineItem) element;
            if (!mci.hasChildren()) {
                return "UNEDITABLE_CELL";
            } else if ("name".equals(getFieldName()) || "marketPrice".equals(getFieldName())) {
                return "REGULAR_CELL";
            }
        }
        return super.getStyleName(element);
    }

}
