/*
 * Summary contributions split into a pass before calculation and a pass after it.
 */
package com.drametia.atom.core.costintf;

public interface ISummaryOutsideCalc {

    public void addToSummaryBeforeCalc(IValueSet valueSet,IProjectParam projectParam);
    public void addToSummaryAfterCalc(IValueSet valueSet,IProjectParam projectParam);
}
