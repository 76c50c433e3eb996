/*
 * Presents GJMBData rows to a grid as "name" and "qty" fields. When a qty is edited, it rebalances
 * that row against the next row in datas so the two quantities keep the same sum. Edits only take
 * effect after setDatas has supplied a list with at least two rows.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.shell.gjmb.GJMBData;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.math.BigDecimal;
import java.util.List;

public class GJMBDataViewer extends EasyDataViewer {

    private List<GJMBData> datas;

    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        if (! (obj instanceof GJMBData))
            return null;
        GJMBData data = (GJMBData) obj;
        if ("name".equals(fieldName)) {
            return data.getModel().getGjmbName();
        }
        if ("qty".equals(fieldName)) {
            return data.getQty();
        }
        return null;
    }

    /**
     * Returns null and changes nothing when obj is not GJMBData, when datas is empty or has a
     * single row, or when the new value is not a Double.
     */
    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        if (! (obj instanceof GJMBData))
            return null;
        if (CollectionUtil.isEmpty(datas)) {
            return null;
        }
        if (datas.size() == 1) {
            return null;
        }
        GJMBData data = (GJMBData) obj;
        if (! (element instanceof Double)) {
            return null;
        }
        Double qty = (Double) element;
        int index = datas.indexOf(data);
        // Wraps around so the last row pairs with the first; a row not in datas has index -1 and
        // also pairs with the first.
        GJMBData nextData = datas.get((index + 1) % datas.size());
        BigDecimal bigNextQty = BigDecimal.valueOf(nextData.getQty());
        BigDecimal bigCurQty = BigDecimal.valueOf(data.getQty());
        BigDecimal bigInputQty = BigDecimal.valueOf(qty);
        // Example: current 30, next 70, input 40 gives next = 70 + 30 - 40 = 60, keeping the total
        // at 100. BigDecimal.valueOf does the add and subtract in decimal before converting back
        // to double.
        BigDecimal newQty = bigNextQty.add(bigCurQty).subtract(bigInputQty);
        double nextQty = newQty.doubleValue();

        data.setQty(qty);
        nextData.setQty(nextQty);
        // The superclass is called only after both rows hold their new quantities.
        return super.setFieldValue(obj, fieldName, element);
    }

    public void setDatas(List<GJMBData> datas) {
        this.datas = datas;
    }
}
