/*
 * Pairs a spec string with a coefficient. The handler stores entries by spec and skips empty
 * specs, and an unset coefficient stays 0.0.
 */
package com.drametia.atom.cost.business.project.policy;

public class RCJCoef {

    private String spec;

    private double coef;

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public double getCoef() {
        return coef;
    }

    public void setCoef(double coef) {
        this.coef = coef;
    }
}
