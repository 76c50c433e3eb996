/*
 * Decides which cells of the batch base-expression grid accept input, following the dialog's mode
 * switches. Only FlatCalcCostItem rows are editable at all. The baseExpression column opens only
 * in replace mode, and xs, mulType and base open only in coefficient mode. The applied and name
 * columns never open.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.shell.costtab.expr.BatchModifyCsBaseExComposite;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class BatchModifyCsBaseExpEditingSupport extends DefaultEditingSupport {
    /**
     * The dialog composite whose replace and coefficient flags are read on every edit check.
     */
    private BatchModifyCsBaseExComposite com;

    public BatchModifyCsBaseExpEditingSupport(GridTreeViewer gridTreeViewer, String fieldName,
            Map<Class<?>, AbstractDataViewer> mapDataViewers,
            BatchModifyCsBaseExComposite batchModifyCsBaseExComposite) {
        super(gridTreeViewer, fieldName, mapDataViewers);
        com = batchModifyCsBaseExComposite;
    }

    @Override
    public boolean canEdit(Object element) {
        String fieldName = getFieldName();
        if (!(element instanceof FlatCalcCostItem)) return false;
        if ("baseExpression".equals(fieldName) && !com.isbReplace()) return false;
        if (("xs".equals(fieldName) || "mulType".equals(fieldName) || "base".equals(fieldName)) && !com.isbXs()) {
            return false;
        }
        if ("applied".equals(fieldName)) return false;
        if ("name".equals(fieldName)) return false;
        return true;
    }

}
