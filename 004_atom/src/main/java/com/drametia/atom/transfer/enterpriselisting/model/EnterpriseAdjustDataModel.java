/*
 * Plain data holder for one enterprise-library adjustment coefficient. It carries an expression, a
 * name, an input value, a type code, a base quantity and increment, an approach text, name parts
 * for before and after, and bounds. Each accessor reads or writes its field; no value is derived
 * or checked.
 */
package com.drametia.atom.transfer.enterpriselisting.model;

/**
 * 企业库调整系数
 */
public class EnterpriseAdjustDataModel {

    private  String expr;

    private String name;

    /**
     * The numeric fields are primitives, so an unset input, max or min reads as 0.0 and an unset
     * type reads as 0.
     */
    private double input;

    private int type;

    private String dispatQuota;

    private double baseqty;

    private double incqty;

    /**
     * Kept as free text, not as an AutoAdjustType; this class does no conversion.
     */
    private String apprach;

    private String befname;

    private String aftname;

    /**
     * If max and min are never set, both stay 0.0, which looks the same as explicit zero bounds.
     */
    private double max;

    private double min;

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public double getInput() {
        return input;
    }

    public void setInput(double input) {
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDispatQuota() {
        return dispatQuota;
    }

    public void setDispatQuota(String dispatQuota) {
        this.dispatQuota = dispatQuota;
    }

    public double getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(double baseqty) {
        this.baseqty = baseqty;
    }

    public double getIncqty() {
        return incqty;
    }

    public void setIncqty(double incqty) {
        this.incqty = incqty;
    }

    public String getApprach() {
        return apprach;
    }

    public void setApprach(String apprach) {
        this.apprach = apprach;
    }

    public String getBefname() {
        return befname;
    }

    public void setBefname(String befname) {
        this.befname = befname;
    }

    public String getAftname() {
        return aftname;
    }

    public void setAftname(String aftname) {
        this.aftname = aftname;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }
}
