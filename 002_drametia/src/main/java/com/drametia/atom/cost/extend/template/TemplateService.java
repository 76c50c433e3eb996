/*
 * Gives access to a cost quota's "Quota" tab templates: the names of all such tabs, and the one
 * tab to use for a unit project. The tab is chosen by falling back through three sources in order.
 * First comes the tab named in the scheme, after the factory's name strategy maps the name. Next
 * is the default that FetchQuotaDefaultCostTabFactory picks from the conditions. Last is the first
 * "Quota" tab of the quota.
 */
package com.drametia.atom.cost.extend.template;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.costtab.FetchQuotaDefaultCostTabFactory;
import com.drametia.atom.cost.business.costtab.IFetchQuotaDefaultCostTabStrategy;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;

import java.util.ArrayList;
import java.util.List;

public class TemplateService {

    /**
     * Tab type key, used both to read the scheme map and to query the cost quota.
     */
    public static final String QUOTA_TAB_TYPE = "Quota";

    /**
     * 获取定额模板的名称
     */
    public static List<String> getCostTabTemplateNames(CostQuota costQuota, IProjectParam projectParam) {
        // Returns a new list, empty when costQuota is null, so callers may change it freely.
        List<String> names = new ArrayList<>();
        if (costQuota != null) {
            List<String> costTabNames = costQuota.getCostTabNames(QUOTA_TAB_TYPE);
            names.addAll(costTabNames);
        }
        return names;
    }

    /**
     * 定额模板
     */
    public static CostTab getQuotaCostTemplate(UnitProject unitProject, CostQuota costQuota, CostTabScheme cs, CondSet condSet) {
        // The root of unitProject must be a Project or the cast throws. costQuota is dereferenced
        // in the last step whatever cs is, so it must not be null.
        Project project = (Project) unitProject.getRoot();
        IProjectParam param = project.getProjectParam();
        CostTab costTab = null;
        if (cs != null) {
            String tabNameInSchema = cs.getScheme().get(QUOTA_TAB_TYPE);
            // With the S strategy, the name in the scheme is looked up unchanged.
            String name = QuotaCostTabTmpStrategyFactory.getInstance().getQuotaCostTempName(param, tabNameInSchema);
            costTab = costQuota.getCostTabByName(QUOTA_TAB_TYPE, name);
        }
        // Tried only when a scheme exists, since the default strategy needs the scheme's name.
        if (costTab == null && cs != null) {
            IFetchQuotaDefaultCostTabStrategy costTabStrategy = FetchQuotaDefaultCostTabFactory.getInstance().getCostTabStrategy(param);
            costTab = costTabStrategy.getQuotaCostTab(condSet,costQuota,cs.getName());
        }
        // Last resort, reached even when cs is null; the result stays null if the quota has no
        // "Quota" tabs.
        if (costTab == null) {
            List<CostTab> costTabs = costQuota.getAllCostTabsByType(QUOTA_TAB_TYPE);
            if (costTabs != null && !costTabs.isEmpty()) {
                costTab = costTabs.get(0);
            }
        }
        return costTab;
    }

}
