/*
 * Holds one automatic adjustment rule: a base amount, an increment, a unit, optional bounds, a
 * rounding or interpolation mode, and text placed before and after a quota name. The mode is the
 * nested AutoAdjustType enum. It can be set directly, or from its display name through
 * setAdjustTypeStr, which scans the enum values. The other members are plain accessors, except
 * getMin, which turns an unset minimum into zero.
 */
package com.drametia.atom.transfer.adjust.model;

import java.io.Serializable;

public class AutoAdjustDataModel implements Serializable {

    private static final long serialVersionUID = -5086206637452463865L;
    private String expr;

    private String name;
    // 基准量
    private double baseAmount;
    // 增量
    private double increment;
    // 单位
    private String unit;
    // 实际算量是否向上取整
    private boolean belowAdjust;
    // 调整方式
    private AutoAdjustType adjustType;
    // 前补
    private String quotaNamePartBefore;
    // 后补
    private String quotaNamePartAfter;
    // 最大值
    private Double max;
    // 最小值
    private Double min;

    // 默认量
    private String input;

    // 调整方式：0内插，1靠上取整，2靠下取整，3四舍五入，4靠上减一，5靠下减一
    public enum AutoAdjustType {
        /**
         * The constant order matches the numbering in the comment above, so ordinal() gives 0 for
         * NC up to 5 for KXJY; reordering the constants would shift those ordinals.
         */
        NC("内插"), KSQZ("靠上取整"), KXQZ("靠下取整"), SSWR("四舍五入"), KSJY("靠上减一"), KXJY("靠下减一");

        /**
         * Display text that getAuotAdjustType matches exactly with String.equals.
         */
        private String name;

        private AutoAdjustType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getBaseAmount() {
        return baseAmount;
    }

    public void setBaseAmount(double baseAmount) {
        this.baseAmount = baseAmount;
    }

    public double getIncrement() {
        return increment;
    }

    public void setIncrement(double increment) {
        this.increment = increment;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isBelowAdjust() {
        return belowAdjust;
    }

    public void setBelowAdjust(boolean belowAdjust) {
        this.belowAdjust = belowAdjust;
    }

    public AutoAdjustType getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(AutoAdjustType adjustType) {
        this.adjustType = adjustType;
    }

    public String getQuotaNamePartBefore() {
        return quotaNamePartBefore;
    }

    public void setQuotaNamePartBefore(String quotaNamePartBefore) {
        this.quotaNamePartBefore = quotaNamePartBefore;
    }

    public String getQuotaNamePartAfter() {
        return quotaNamePartAfter;
    }

    public void setQuotaNamePartAfter(String quotaNamePartAfter) {
        this.quotaNamePartAfter = quotaNamePartAfter;
    }

    /**
     * Sets the mode from its display name, for example the display name of KXQZ sets KXQZ; text
     * that matches no constant, including null, sets adjustType to null instead of throwing.
     */
    public void setAdjustTypeStr(String typeName) {
        this.setAdjustType(getAuotAdjustType(typeName));
    }

    /**
     * Scans the six constants in declaration order and returns the first exact match, or null when
     * none matches.
     */
    private AutoAdjustType getAuotAdjustType(String approach) {
        AutoAdjustType result = null;
        for (AutoAdjustType type : AutoAdjustType.values()) {
            if (type.getName().equals(approach)) {
                result = type;
                break;
            }
        }
        return result;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getMin() {
        // An unset minimum reads as 0.0, so this getter always returns a number, while getMax may
        // return null.
        if(min == null){
            return 0d;
        }
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }
}
