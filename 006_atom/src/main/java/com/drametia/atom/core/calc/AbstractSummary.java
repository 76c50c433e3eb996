/*
 * Base summary rule: by default it adds the item's result value set into the target value set,
 * ignoring the project parameters.
 */
package com.drametia.atom.core.calc;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CostItem;

public abstract class AbstractSummary {

    /**
     * 将 item 的结果值集合累加到 valueSet 中
     */
    public void addToSummary(CostItem item, IValueSet valueSet, IProjectParam projectParam) {
        item.getResultValueSet().addTo(valueSet);
    }
}
