/*
 * Looks up CostTab objects, either one by name or the whole list.
 */
package com.drametia.atom.core.costintf;

import com.drametia.atom.core.costlib.costitem.CostTab;

import java.util.List;

public interface ICostTabSupport {

    public CostTab getCostTabByName(String name);
    List<CostTab> getCostTabList();
}
