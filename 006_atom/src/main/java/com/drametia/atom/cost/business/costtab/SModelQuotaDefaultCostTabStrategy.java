/*
 * Picks a quota's default cost table by name, wrapping the default table name for the conditions
 * in parentheses after a prefix chosen from the schema name. A null schema name returns null
 * without any lookup.
 */
package com.drametia.atom.cost.business.costtab;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;

public class SModelQuotaDefaultCostTabStrategy implements IFetchQuotaDefaultCostTabStrategy
{
    private static final String INCLUDE_JG = "甲供计入总价";
    private static final String ALL_COST = "子目全费用";

    public SModelQuotaDefaultCostTabStrategy()
    {
    }

    @Override
    public CostTab getQuotaCostTab(CondSet condSet, CostQuota costQuota, String schemaName)
    {
        String defCostTabName = costQuota.getDefCostTabNameByCond("Quota", condSet);
        CostTab defCostTab = null;
        if (schemaName != null) {
            // The "甲供计入总价" check runs first, so a schema name containing both markers looks up
            // "甲供计入总价(X)" for default name X.
            if (schemaName.contains(INCLUDE_JG)) {
                defCostTab = costQuota.getCostTabByName("Quota", "甲供计入总价(" + defCostTabName  + ')');
            } else if (schemaName.contains(ALL_COST)) {
                // A "不计费用" default falls back to the "子目费用(...)" prefix even under an all-cost
                // schema.
                if("不计费用".equals(defCostTabName)){
                    defCostTab = costQuota.getCostTabByName("Quota", "子目费用(" + defCostTabName + ')');
                } else {
                    defCostTab = costQuota.getCostTabByName("Quota", "子目全费用(" + defCostTabName + ')');
                }
            } else {
                defCostTab = costQuota.getCostTabByName("Quota", "子目费用(" + defCostTabName + ')');
            }
        }

        return defCostTab;
    }
}
