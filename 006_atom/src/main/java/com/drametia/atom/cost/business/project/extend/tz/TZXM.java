/*
 * Represents one adjustment item: its name tzmc, index tzsy, widget type with option list, content
 * tznr and an expression that defaults to that content. Equality and hashing use only tzmc.
 */
package com.drametia.atom.cost.business.project.extend.tz;

import java.util.List;

public class TZXM implements Cloneable {
    /**
     * 描述
     */
    private String              tzmc;
    /**
     * 索引
     */
    private long                tzsy;
    /**
     * 控件类型
     */
    private String              widgetType;
    /**
     * 所有的options
     */
    private List<String>        options;
    /**
     * 调整内容
     */
    private String              tznr;

    /**
     * Expression for the item; read through getExpr, which fills it from tznr when unset.
     */
    private String              expr;

    /**
     * 拍平
     */
    private String              tznrSplit;

    /**
     * 是增加的调整
     */
    private boolean                isAdd;

    /**
     * Second-level project kind this item applies to; null unless set.
     */
    private GCTZSecondProjectType secType;

    public String getTzmc() {
        return tzmc;
    }


    public void setTzmc(String tzmc) {
        this.tzmc = tzmc;
    }


    public long getTzsy() {
        return tzsy;
    }


    public void setTzsy(long tzsy) {
        this.tzsy = tzsy;
    }


    public String getWidgetType() {
        return widgetType;
    }


    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }


    public List<String> getOptions() {
        return options;
    }


    public void setOptions(List<String> options) {
        this.options = options;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the options list with the source.
        return super.clone();
    }


    public String getTznr() {
        return tznr;
    }


    public void setTznr(String tznr) {
        this.tznr = tznr;
    }


    @Override
    public boolean equals(Object tzxm) {
        if (tzxm instanceof TZXM) {
            // Items with the same name but a different index or content count as equal, which
            // affects List.remove, contains and hash-based collections.
            return this.tzmc.equals(((TZXM) tzxm).getTzmc());
        }

        return false;
    }


    @Override
    public int hashCode() {
        return this.tzmc.hashCode();
    }


    public String getExpr() {
        // The first read copies tznr into expr and keeps it, so a later setTznr does not change
        // expr unless setExpr is called.
        if (this.expr == null) {
            this.expr = this.tznr;
        }
        return expr;
    }


    public void setExpr(String expr) {
        this.expr = expr;
    }


    public String getTznrSplit() {
        return tznrSplit;
    }


    public void setTznrSplit(String tznrSplit) {
        this.tznrSplit = tznrSplit;
    }

    public boolean isAdd() {
        return isAdd;
    }


    public void setAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    public GCTZSecondProjectType getSecType() {
        return secType;
    }

    public void setSecType(GCTZSecondProjectType secType) {
        this.secType = secType;
    }
}
