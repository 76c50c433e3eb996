/*
 * Maps grid columns to a batch adjustment-rate model for display and editing. Column names are
 * matched without regard to case. The "adjRate" column is the only editable one handled here:
 * editing reads and writes the rate expression text, while display shows the model's numeric
 * adjusted rate. Every other column falls back to the EasyDataViewer defaults.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.shell.quota.batch.model.QuotaBatchAdjRateModel;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 类BatchAdjRateDataViewer
 * <p>
 * 描述: 量表调差率批量处理器
 * </p>
 */
public class BatchAdjRateDataViewer extends EasyDataViewer {
    /**
     * 类型全名
     */
    private static final String FIELD_NAME = "name";
    /**
     * 当前调差率
     */
    private static final String FIELD_CURRATE = "curRate";
    /**
     * 默认调差率
     */
    private static final String FIELD_DEFAULTRATE = "defaultRate";
    /**
     * 设置调差率
     */
    private static final String FIELD_ADJRATE = "adjRate";

    /**
     * Every object passed in must be a QuotaBatchAdjRateModel, because the cast comes before any
     * field check, including for fields handed to super.
     */
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        QuotaBatchAdjRateModel rateModel = (QuotaBatchAdjRateModel) obj;
        if (FIELD_NAME.equalsIgnoreCase(fieldName)) {
            return rateModel.getName();
        } else if (FIELD_CURRATE.equalsIgnoreCase(fieldName)) { // 当前调差率
            return rateModel.getCurrentRate();
        } else if (FIELD_DEFAULTRATE.equalsIgnoreCase(fieldName)) {// 默认调差率
            return rateModel.getDefaultRate();
        } else if (FIELD_ADJRATE.equalsIgnoreCase(fieldName)) { // 真实使用调差率
            // A row whose expression is null or empty shows a blank cell instead of a number.
            if (StringUtil.isStringEmptyOrNull(rateModel.getExpAdjRate())) {
                return null;
            }
            // The shown number comes from getAdjRate, passed to FormatUtil.formatDecimal with 3 as
            // the digit count. This viewer never sets adjRate itself.
            return FormatUtil.formatDecimal(rateModel.getAdjRate(), 3);
        }
        return super.getFieldValue(obj, fieldName);
    }

    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        QuotaBatchAdjRateModel rateModel = (QuotaBatchAdjRateModel) obj;
        if (FIELD_ADJRATE.equalsIgnoreCase(fieldName)) {
            // String.valueOf turns a null edit into the text "null" rather than clearing the
            // expression. TABLE is returned so that every row is redrawn after the change.
            rateModel.setExpAdjRate(String.valueOf(element));
            return RefreshType.TABLE;
        }
        return super.setFieldValue(obj, fieldName, element);
    }

    @Override
    public Object getFieldEditValue(Object obj, String fieldName) {
        QuotaBatchAdjRateModel rateModel = (QuotaBatchAdjRateModel) obj;
        if (FIELD_ADJRATE.equalsIgnoreCase(fieldName)) {// 真实使用调差的表达式
            // The editor is seeded with the expression text, not the formatted number, so the user
            // edits what they originally typed.
            return rateModel.getExpAdjRate();
        }
        return super.getFieldEditValue(obj, fieldName);
    }

}
