/*
 * Describes one standard adjustment, identified by its name and quota expression, with a set of
 * linked quota codes and display text. equals and hashCode use only name and expr, so two
 * instances with different linked codes count as the same entry in a set or map. Codes added
 * through addLinkQuotaCode or setQno go into the same set.
 */
package com.drametia.atom.transfer.adjust.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class StdAdjustDataModel implements Serializable {

    private static final long serialVersionUID = -3466091011114469642L;
    // 名称
    private String name;
    // 定额表达式
    private String expr;
    private Set<String> linkQuotaCodes;
    // 范围
    private String range;
    private String dispAtQuota;

    public StdAdjustDataModel() {
        // Created in the constructor so addLinkQuotaCode and setQno can add without a null check;
        // setLinkQuotaCodes may replace it.
        linkQuotaCodes = new HashSet<String>();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StdAdjustDataModel) {
            StdAdjustDataModel sadm = (StdAdjustDataModel) obj;
            // this.name and this.expr are dereferenced here, so both must be non-null on the
            // receiving object.
            if (this.name.equals(sadm.name) && this.expr.equals(sadm.expr)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the text "name:expr", the same fields equals compares; String.valueOf and append
        // both write a null value as "null".
        return new StringBuilder(String.valueOf(this.name)).append(":").append(this.expr).toString().hashCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getDispAtQuota() {
        return dispAtQuota;
    }

    public void setDispAtQuota(String dispAtQuota) {
        this.dispAtQuota = dispAtQuota;
    }

    public Set<String> getLinkQuotaCodes() {
        return linkQuotaCodes;
    }

    public void setLinkQuotaCodes(Set<String> linkQuotaCodes) {
        this.linkQuotaCodes = linkQuotaCodes;
    }

    /**
     * Returns the field itself, so later changes through the returned set affect this model.
     */
    public Set<String> addLinkQuotaCode(String code) {
        this.linkQuotaCodes.add(code);
        return this.linkQuotaCodes;
    }

    public void setQno(String qno) {
        this.linkQuotaCodes.add(qno);
    }

    public String getRange() {
        return "(0, 15)";
    }

    public void setRange(String range) {
        this.range = range;
    }
}
