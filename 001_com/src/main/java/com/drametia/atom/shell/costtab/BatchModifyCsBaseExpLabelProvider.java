/*
 * Greys out grid cells that the current dialog mode makes read-only, matching the rules used for
 * editing. In a FlatCalcCostItem row, baseExpression is shaded unless replace mode is on, and xs,
 * mulType and base are shaded unless coefficient mode is on. All other cells keep the parent's
 * background.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.shell.costtab.expr.BatchModifyCsBaseExComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;

public class BatchModifyCsBaseExpLabelProvider extends DefaultColumnLabelProvider {
    private BatchModifyCsBaseExComposite com;

    public BatchModifyCsBaseExpLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers,
            BatchModifyCsBaseExComposite batchModifyCsBaseExComposite) {
        super(fieldName, dataViewers);
        com = batchModifyCsBaseExComposite;
    }

    @Override
    public Color getBackground(Object element) {
        if (element instanceof FlatCalcCostItem) {
            FlatCalcCostItem item = (FlatCalcCostItem) element;
            if ("baseExpression".equals(getFieldName()) && !com.isbReplace()) return ResourceManager
                    .getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
            if (("xs".equals(getFieldName()) || "mulType".equals(getFieldName())
                    || "base".equals(getFieldName())) && !com.isbXs()) {
                return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
            }
        }
        return super.getBackground(element);
    }

}
