/*
 * Contract for choosing a quota's default cost table from a condition set and a schema name.
 */
package com.drametia.atom.cost.business.costtab;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;

public interface IFetchQuotaDefaultCostTabStrategy
{
    CostTab getQuotaCostTab(CondSet condSet, CostQuota costQuota, String schemaName);
}
