/*
 * A summarisable item: it adds itself into a value set, calculates under project parameters, and
 * tracks whether it has been calculated.
 */
package com.drametia.atom.core.costintf;

public interface ISummary {

    public void addToSummary(IValueSet valueSet,IProjectParam projectParam);

    public boolean isCalced();
    public void setCalced(boolean yorn);

    int calc(IProjectParam projectParam);
}
