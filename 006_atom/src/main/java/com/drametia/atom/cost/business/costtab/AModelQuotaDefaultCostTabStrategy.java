/*
 * Picks a quota's default cost table by name. The default table name for the given conditions is
 * wrapped in square brackets after a prefix chosen from the schema name. A null schema name
 * returns null without any lookup.
 */
package com.drametia.atom.cost.business.costtab;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;

public class AModelQuotaDefaultCostTabStrategy implements IFetchQuotaDefaultCostTabStrategy {

    private static final String ALL_COST = "子目全费用";

    public AModelQuotaDefaultCostTabStrategy() {
    }

    @Override
    public CostTab getQuotaCostTab(CondSet condSet, CostQuota costQuota, String schemaName) {
        String defCostTabName = costQuota.getDefCostTabNameByCond("Quota", condSet);
        CostTab defCostTab = null;
        if (schemaName != null) {

            // Example: with default name "X" and a schema name containing "子目全费用", the lookup is
            // "子目全费用[X]"; a "不计费用" default still uses the "子目费用[...]" prefix.
            if (schemaName.contains(ALL_COST)) {
                if ("不计费用".equals(defCostTabName)) {
                    defCostTab = costQuota.getCostTabByName("Quota", "子目费用[" + defCostTabName + ']');
                } else {
                    defCostTab = costQuota.getCostTabByName("Quota", "子目全费用[" + defCostTabName + ']');
                }
            } else {
                defCostTab = costQuota.getCostTabByName("Quota", "子目费用[" + defCostTabName + ']');
            }
        }

        return defCostTab;
    }
}
