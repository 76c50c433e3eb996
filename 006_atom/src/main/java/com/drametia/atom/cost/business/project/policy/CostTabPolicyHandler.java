/*
 * Merges the cost-table adjustments of one or more policy files into a single `adjusts` list, then
 * applies or reverts them against a project. `buildAdjustHandler` fills the list, and `excute` /
 * `undoAdjustAll` run `applyAdjust` forward or backward. Each pass first adjusts the cost-tab
 * templates held by the project's `CostQuota`, then the tabs of matching child items, then sends
 * one `calcNotify`. Undo walks the list in reverse order at both stages and finally drops the
 * list. A project therefore needs a fresh build before it can be adjusted again.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @ClassName: CostTabPolicyHandler
 * @Description: 对费用表有影响的政策处理
 */
public class CostTabPolicyHandler implements IPolicyTypeHandle {
    /**
     * 费用表调整项
     */
    private List<CostTabPolicyAdjust> adjusts;

    /**
     * FBJ费用表类型
     */
    private static String FBJ_TYPE = "FBJ";

    /**
     * @return List<CostTabPolicyAdjust>
     * @Title: getAdjustsByCostTabType
     * @Description: 根据费用表类型返回政策调整项
     */
    public List<CostTabPolicyAdjust> getAdjustsByCostTabType(String costTabType) {
        // Returns null, not an empty list, when nothing has been built or the type is blank. When
        // adjustments exist but none has this type, it returns an empty list.
        if (CollectionUtil.isEmpty(adjusts) || StringUtil.isStringEmptyOrNull(costTabType)) { return null; }
        List<CostTabPolicyAdjust> result = new ArrayList<CostTabPolicyAdjust>();
        for (CostTabPolicyAdjust adjust : adjusts) {
            if (costTabType.equals(adjust.getCostTabType())) { result.add(adjust); }
        }
        return result;
    }

    @Override
    public void buildAdjustHandler(Project project, PolicyFile file) {
        // A file without cost-table adjustments leaves the handler as it was, so `adjusts` may
        // stay null.
        if (file.getCostTabAdjusts() == null || file.getCostTabAdjusts().isEmpty()) { return; }
        if (adjusts == null) { adjusts = new ArrayList<CostTabPolicyAdjust>(); }
        List<CostTabPolicyAdjust> filePolicy = file.getCostTabAdjusts();
        for (CostTabPolicyAdjust newAdjust : filePolicy) {
            // Adjustments are merged by the key cost-tab type + name + exclude + excludeJG. For
            // example, a second file carrying an unnamed "GF" adjustment with the same exclude and
            // excludeJG lands in the existing unnamed "GF" entry rather than a new one.
            int index = indexOfAdjust(
                    newAdjust.getCostTabType(),
                    newAdjust.getName(),
                    newAdjust.getExclude(),
                    newAdjust.getExcludeJG());
            if (index == -1) {
                try {
                    // New entries are stored as clones, so later merging into them does not change
                    // the file's own objects. A clone failure is only printed, and that adjustment
                    // is skipped.
                    adjusts.add((CostTabPolicyAdjust) newAdjust.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            CostTabPolicyAdjust oldAdj = adjusts.get(index);
            // Each sub-policy of the matched entry is appended unless an equal one (by
            // `samePolicyAdjust`) is already there. Loading the same file twice therefore adds
            // nothing the second time.
            for (int i = 0; i < newAdjust.getAdjusts().size(); i++) {
                try {
                    if (!hasSameAjust(oldAdj.getAdjusts(), (CostTabPolicy) newAdjust.getAdjusts().get(i).clone())) {
                        oldAdj.getAdjusts().add((CostTabPolicy) newAdjust.getAdjusts().get(i).clone());
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断调整政策链表中是否有某一调整政策
     */
    private boolean hasSameAjust(List<CostTabPolicy> tabPolicieAjs, CostTabPolicy costTabPolicy) {
        if (CollectionUtil.isEmpty(tabPolicieAjs)) { return false; }
        for (CostTabPolicy ajust : tabPolicieAjs) {
            if (ajust.samePolicyAdjust(costTabPolicy)) { return true; }
        }
        return false;
    }

    /**
     * @return int
     * @Title: indexOfAdjust
     * @Description: 根据费用表类型和名字返回调整项的下标
     */
    private int indexOfAdjust(String costTabType, String name, String exclude, Boolean excludeJG) {
        // Returns -1 when nothing is built or the type is null, which makes the caller add a new
        // entry.
        if (adjusts == null || costTabType == null) { return -1; }
        for (int i = 0; i < adjusts.size(); i++) {
            CostTabPolicyAdjust adjust = adjusts.get(i);
            // 没有名字的调整项，加入到一个固定不变的调整项
            if (costTabType.equals(adjust.getCostTabType())) {
                // An unnamed adjustment matches only an unnamed entry, and a named one only an
                // entry with the same name. In both cases exclude must be equal by `sameStr` and
                // excludeJG must compare equal by `==`.
                if (StringUtil.isStringEmptyOrNull(name)) {
                    if (StringUtil.isStringEmptyOrNull(adjust.getName()) &&
                            StringUtil.sameStr(adjust.getExclude(), exclude) &&
                            adjust.getExcludeJG() == excludeJG) {
                        return i;
                    }
                } else {
                    // 有名字的，可以查找，如果名字相同加入同一名字调整项
                    if (name.equals(adjust.getName()) &&
                            StringUtil.sameStr(adjust.getExclude(), exclude) &&
                            adjust.getExcludeJG() == excludeJG) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * @Title:  getSearchClass
     * @Description: 根据调整表类型返回要查找的费用项类型
     */
    private Class<?>[] getSearchClass(String costTabType) throws BusinessException {
        // Six type strings all search `SpecListing` items. `applyToCostTable` then picks which tab
        // of the listing each type changes.
        if (SpecListing.class.getSimpleName().equals(costTabType) ||
                "GF".equals(costTabType) ||
                "QT".equals(costTabType) || FBJ_TYPE.equals(costTabType) ||
                "ZLJE".equals(costTabType) ||
                "ZCBFWF".equals(costTabType)) {
            return new Class<?>[] { SpecListing.class };
        }
        else if (StepCost.class.getSimpleName().equals(costTabType)) {
            return new Class<?>[] { StepCost.class };
        }
        else if (Quota.class.getSimpleName().equals(costTabType)) {
            // The `Quota` type also searches `SpecListing` items and is applied to each listing's
            // template tab.
            return new Class<?>[] { SpecListing.class };
        }
        // 不支持的费用表
        else {
            // An unknown type throws, which aborts the current pass at that adjustment. The
            // remaining adjustments and the `calcNotify` are then skipped, while the `CostQuota`
            // templates have already been changed.
            throw new BusinessException("不支持的政策文件类型");
        }
    }

    /**
     * @Title: applyAdjust
     * @Description: 应用费用调整项
     */
    private void applyAdjust(Project project, boolean undo) throws BusinessException {
        if (project == null || adjusts == null || adjusts.isEmpty()) { return; }
        // Templates in the `CostQuota` are adjusted before the item tabs. The same undo flag
        // selects forward or reverse order there as well.
        applyToCostQuota(project, undo);
        // 恢复时必须倒序应用
        if (undo) {
            // Reverting from the last entry to the first undoes each adjustment against the state
            // it was applied to. Later entries may act on results produced by earlier ones.
            for (int i = adjusts.size() - 1; i >= 0; i--) {
                CostTabPolicyAdjust ctpa = adjusts.get(i);
                applyToCostTable(project, undo, ctpa);
            }
        } else {
            for (CostTabPolicyAdjust ctpa : adjusts) {
                applyToCostTable(project, undo, ctpa);
            }
        }
        // A single notification follows the whole pass, not one per changed tab.
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
    }

    /**
     * 应用到费用表
     *
     * @param project
     * @param undo
     * @param ctpa
     * @throws BusinessException
     */
    private void applyToCostTable(Project project, boolean undo, CostTabPolicyAdjust ctpa)
            throws BusinessException {
        // The project-wide excludeJG flag is passed to every adjustment together with the tab it
        // changes.
        ProjectParam projectParam = (ProjectParam) project.getProjectParam();
        Boolean excludeJG = projectParam.getExcludeJG();
        Class<?>[] searchClass = getSearchClass(ctpa.getCostTabType());
        // The same class array is passed as both arguments of `getChildItemByClass`.
        List<BaseItem> appItems = project.getChildItemByClass(searchClass, searchClass);
        if (appItems == null || appItems.isEmpty()) { return; }
        for (BaseItem appItem : appItems) {
            if (appItem instanceof SpecListing) {
                SpecListing specListing = (SpecListing) appItem;
                CostTab costTab = null;
                if (SpecListing.class.getSimpleName().equals(ctpa.getCostTabType())) {
                    costTab = specListing.getCostTabByCode("ZJHZ");
                } else if ("GF".equals(ctpa.getCostTabType())) {
                    // 规费
                    costTab = specListing.getCostTabByCode("GF");
                } else if ("QT".equals(ctpa.getCostTabType())) {
                    // 其他费
                    costTab = specListing.getCostTabByCode("QT");
                } else if (Quota.class.getSimpleName().equals(ctpa.getCostTabType())) {
                    // For the `Quota` type the listing's template tab is changed, not a tab chosen
                    // by code.
                    costTab = specListing.getCostTabTemplate();
                } else if (FBJ_TYPE.equals(ctpa.getCostTabType())) {
                    costTab = specListing.getFbjCostTab();
                } else if ("ZLJE".equals(ctpa.getCostTabType())) {
                    costTab = specListing.getInterimCost();
                } else if ("ZCBFWF".equals(ctpa.getCostTabType())) {
                    costTab = specListing.getCostTabByCode("ZCBFWF");
                }
                // Listings without the targeted tab are skipped. Every changed tab then has its
                // rates reapplied from the project's `CostQuota`.
                if (costTab != null) {
                    ctpa.applyToCostTab(costTab, undo, excludeJG);
                    //重新应用费率
                    RateApplyDealer.getRateApply().applyToCostTab(project.getCostQuota(), specListing, costTab, true);
                }
            }
            else if (appItem instanceof StepCost) {
                CostTab ct = ((StepCost) appItem).getCostTab();
                ctpa.applyToCostTab(ct, undo, excludeJG);
                //重新应用费率
                RateApplyDealer.getRateApply().applyToCostTab(project.getCostQuota(), (StepCost) appItem, ct, true);
            }
            else if (appItem instanceof Quota) {
                Quota quota = (Quota) appItem;
                // Quota items marked as template tabs are left untouched.
                if (!quota.isTemplateTab()) {
                    ctpa.applyToCostTab(quota.getCostTab(), undo, excludeJG);
                    //重新应用费率
                    RateApplyDealer.getRateApply().applyToCostTab(project.getCostQuota(), quota, quota.getCostTab(), true);
                }
            }
        }
    }

    @Override
    public void excute(Project project) {
        try {
            // Errors are printed and swallowed, so callers cannot tell whether the pass finished.
            applyAdjust(project, false);
        } catch (BusinessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean needReBuild(PolicyFile file) {
        // True only when the file carries at least one cost-table adjustment; a null list gives
        // false.
        return file.getCostTabAdjusts() == null ? false : !file.getCostTabAdjusts().isEmpty();
    }

    @Override
    public void undoAdjustAll(Project project) {
        try {
            applyAdjust(project, true);
        } catch (BusinessException e) {
            e.printStackTrace();
        }
        // After reverting, the list is discarded, so `excute` does nothing until
        // `buildAdjustHandler` runs again.
        if (adjusts != null) {
            adjusts.clear();
            adjusts = null;
        }
    }

    @Override
    public void applyToCostQuota(Project project, boolean undo) {
        if (project == null || adjusts == null || adjusts.isEmpty()) { return; }
        ProjectParam projectParam = (ProjectParam) project.getProjectParam();
        Boolean excludeJG = projectParam.getExcludeJG();
        CostQuota costQuota = project.getCostQuota();
        // 恢复时倒序应用
        if (undo) {
            for (int i = adjusts.size() - 1; i >= 0; i--) {
                CostTabPolicyAdjust ctpa = adjusts.get(i);
                applyToCostQuota(undo, costQuota, ctpa, excludeJG);
            }
            return;
        }
        for (CostTabPolicyAdjust ctpa : adjusts) {
            applyToCostQuota(undo, costQuota, ctpa, excludeJG);
        }
    }

    private void applyToCostQuota(boolean undo, CostQuota costQuota, CostTabPolicyAdjust ctpa, Boolean excludeJG) {
        // Every template of the adjustment's type in the `CostQuota` gets the same change. If
        // there are none, this adjustment does nothing at this stage.
        List<CostTab> costTabTemplates = costQuota.getAllCostTabsByType(ctpa.getCostTabType());
        if (costTabTemplates == null || costTabTemplates.isEmpty()) { return; }
        for (CostTab costTabTemplate : costTabTemplates) {
            ctpa.applyToCostTab(costTabTemplate, undo, excludeJG);
        }
    }
}
