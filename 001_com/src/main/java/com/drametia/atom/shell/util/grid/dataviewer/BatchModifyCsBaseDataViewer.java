/*
 * Lets a grid batch-edit base settings on FlatCalcCostItem rows. It shows and edits the base
 * expression, a multiply-or-divide flag kept in the tag ID, a rate column named "xs", and an
 * "applied" selection flag. Each setter skips unchanged values and returns CELL only when
 * something was written, and objects of other types are left to EasyDataViewer.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 类BatchModifyCsBaseDataViewer
 * 批量修改基数模型展示集
 */
public class BatchModifyCsBaseDataViewer extends EasyDataViewer {

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#getFieldValue(java.lang.Object, java.lang.String)
     */
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        // 获取指定字段的值
        if (!(obj instanceof FlatCalcCostItem)) {
            // Rows that are not FlatCalcCostItem use the generic reflection-style lookup of the
            // base class.
            return super.getFieldValue(obj, fieldName);
        }
        FlatCalcCostItem item = (FlatCalcCostItem) obj;
        if ("baseExpression".equals(fieldName)) {
            return item.getBaseExpression();
        }

        if ("mulType".equals(fieldName)) {
            // The tag ID doubles as the operator. Only an exact "/" shows as divide, and null or
            // any other text shows as "*".
            if (StringUtil.sameStr(item.getTagID(), "/")) {
                return "/";
            }
            return "*";

        }

        if ("base".equals(fieldName)) {
            // This column is read-only derived text: a remark equal to the listed label shows that
            // label, and anything else, null included, shows the other label.
            if (StringUtil.sameStr(item.getRemark(), "合同费用")) {
                return "合同费用";
            } else {
                return "基数表达式";
            }
        }

        if ("xs".equals(fieldName)) {
            return item.getRate();
        }

        return super.getFieldValue(obj, fieldName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#setFieldValue(java.lang.Object, java.lang.String,
     * java.lang.Object)
     */
    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        // Unlike the getter, other object types return NONE without reaching super, so the base
        // class never sees edits for them.
        if (!(obj instanceof FlatCalcCostItem)) {
            return RefreshType.NONE;
        }

        // 刷新界面
        RefreshType none = RefreshType.NONE;
        if (fieldName == null || "".equals(fieldName)) {
            return none;
        }
        FlatCalcCostItem item = (FlatCalcCostItem) obj;
        // 给字段赋值
        if ("baseExpression".equalsIgnoreCase(fieldName)) {
            // A null edit becomes the text "null" through String.valueOf before the comparison.
            String expr = String.valueOf(element);
            if (StringUtil.sameStr(expr, item.getBaseExpression())) {
                return none;
            }
            item.setBaseExpression(expr);
            return RefreshType.CELL;
        }

        if ("applied".equals(fieldName)) {
            // The element is expected to be a Boolean from a checkbox cell.
            boolean selected = Boolean.valueOf((Boolean) element);
            item.setSelected(selected);
            return RefreshType.CELL;
        }

        if ("mulType".equals(fieldName)) {
            String expr = String.valueOf(element);
            if (StringUtil.sameStr(expr, item.getTagID())) {
                return none;
            }
            // Any text is stored unchecked, so a value other than "/" or "*" still shows as "*"
            // through getFieldValue.
            item.setTagID(expr);
            return RefreshType.CELL;
        }

        if ("xs".equals(fieldName)) {
            String expr = String.valueOf(element);
            // Text that NumberUtil does not accept as a double is dropped without touching the
            // rate.
            if (!NumberUtil.isDouble(expr)) {
                return none;
            }
            Double xs = Double.valueOf(expr);
            // An equal rate returns NONE so the cell is not redrawn needlessly. For example,
            // entering "1.5" over a rate of 1.5 changes nothing.
            if (xs == item.getRate()) {
                return none;
            }

            item.setRate(xs.doubleValue());
            return RefreshType.CELL;
        }

        return super.setFieldValue(obj, fieldName, element);
    }

}
