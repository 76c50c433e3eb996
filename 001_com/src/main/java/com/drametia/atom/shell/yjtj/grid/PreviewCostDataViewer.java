/*
 * Supplies the cell values for a read-only grid that compares cost items against a source
 * snapshot. Name and target total come from the item itself, while the source total and the
 * difference come from a map keyed by item id, installed through setSrcTotalMap. Edits are
 * ignored, and objects other than CostItem fall through to the base viewer.
 */
package com.drametia.atom.shell.yjtj.grid;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.Map;

public class PreviewCostDataViewer extends EasyDataViewer {
    /**
     * Source totals keyed by cost item id. When this is null or empty, "total" shows the item's
     * own total and "difTotal" shows blank.
     */
    private Map<Long, Double> srcTotalMap; //源成本数据

    @Override
    public Object getFieldValue(Object object, String field) {
        if (object instanceof CostItem) {
            CostItem costItem = (CostItem) object;
            if ("name".equals(field)) {
                return costItem.getName();
            }
            if ("total".equals(field)) {
                if (srcTotalMap == null || srcTotalMap.isEmpty()) {
                    return costItem.getTotal();
                }
                // Returns null when the map is non-empty but holds no entry for this id.
                return srcTotalMap.get(costItem.getId());
            }
            if ("tgtotal".equals(field)) {
                return costItem.getTotal();
            }
            if ("difTotal".equals(field)) {
                if (srcTotalMap == null || srcTotalMap.isEmpty()) {
                    return "";
                }
                Double srcTotalObj = srcTotalMap.get(costItem.getId());
                if (srcTotalObj == null) {
                    return "";
                }
                // The difference is source minus current, rounded through FuncMath.roundFloatTo
                // with -6. For example, a source of 100.0 and a current total of 80.0 gives 20.0.
                return FuncMath.roundFloatTo(srcTotalObj - costItem.getTotal(), -6);
            }
        }
        return super.getFieldValue(object, field);
    }

    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object object, String field, Object value) {
        // Every edit is discarded and no refresh is requested, so cells cannot be changed through
        // this viewer.
        return AbstractDataViewer.RefreshType.NONE;
    }

    public void setSrcTotalMap(Map<Long, Double> srcTotalMap) {
        this.srcTotalMap = srcTotalMap;
    }
}
