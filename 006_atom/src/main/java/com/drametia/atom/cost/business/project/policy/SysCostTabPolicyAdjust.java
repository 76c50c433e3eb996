/*
 * Groups a list of CostTab entries under a type string, with helpers to add tabs, remove tabs by
 * name and make a deep copy.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SysCostTabPolicyAdjust implements Cloneable {

    private String type;

    private List<CostTab> costTabs;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<CostTab> getCostTabs() {
        return costTabs;
    }

    public void setCostTabs(List<CostTab> costTabs) {
        this.costTabs = costTabs;
    }

    /**
     * An existing empty list is replaced too, not just null, so an empty list passed through
     * setCostTabs does not receive the new tab.
     */
    public void addCostTab(CostTab costTab) {
        if (CollectionUtil.isEmpty(this.costTabs)) {
            this.costTabs = new ArrayList<>();
        }
        this.costTabs.add(costTab);
    }

    /**
     * Removes every tab whose name matches according to StringUtil.sameStr, not only the first.
     * Removing through the iterator keeps the loop valid while the list shrinks.
     */
    public void removeCostTabByName(String name) {
        if (CollectionUtil.isEmpty(this.costTabs)) {
            return;
        }
        Iterator<CostTab> iterator = this.costTabs.iterator();
        CostTab costTab;
        while (iterator.hasNext()) {
            costTab = iterator.next();
            if (StringUtil.sameStr(costTab.getName(), name)) {
                iterator.remove();
            }
        }
    }

    /**
     * super.clone copies type and the list reference, and the list is then replaced by a new one
     * holding a clone of each CostTab. A null list stays null, and an empty list becomes a new
     * empty list.
     */
    protected SysCostTabPolicyAdjust clone() throws CloneNotSupportedException {
        SysCostTabPolicyAdjust adjust = (SysCostTabPolicyAdjust) super.clone();

        if (this.costTabs != null) {
            adjust.costTabs = new ArrayList<>();
            if (this.costTabs.isEmpty()) {
                return adjust;
            }
            for (CostTab costTab : this.costTabs) {
                adjust.costTabs.add(costTab.clone());
            }
        }
        return adjust;
    }
}
