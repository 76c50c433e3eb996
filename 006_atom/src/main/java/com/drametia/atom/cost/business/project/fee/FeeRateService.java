/*
 * Regenerates fee settings, cost tables and rate values for items in a project tree.
 * changeFeeSetting and applyFeeSettingToUnitPrj give a fee holder its own copies of conditions,
 * rule lists and template. They apply rates to the template, reset the rate table, and call
 * changeCostTabScheme only when the scheme name changes. That call reassembles spec-listing cost
 * tables and carries control totals and audit data from each old table to the new table at the
 * same position. The rate setters write dictionary options or FeeRateInfo trees into rule values,
 * then rerun rate application through RateApplyDealer and send recalculation messages.
 */
package com.drametia.atom.cost.business.project.fee;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.priceFix.FeeRateInfo;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 费率服务类，封装费率设置及应用的服务方法
 */
public class FeeRateService {
    /**
     * 功能：按给定设置重新生成表格和费率
     *
     * @param feeHolder
     */
    public static void changeFeeSetting(IFeeHolder feeHolder,
                                        CondSet condSet,
                                        List<RuleList> rateRules,
                                        CostTab costTabTemplate,
                                        boolean userRateDefined,
                                        String costTabScheme) {
        // Only CostItem holders are handled; any other IFeeHolder is left unchanged. The condition
        // set and each rule list are filled into new objects via assign before being attached, so
        // the holder gets its own instances; a null rateRules argument is stored as null rules.
        if (feeHolder instanceof CostItem) {
            CostItem item = (CostItem) feeHolder;
            CondSet cs = new CondSet("", "");
            cs.assign(condSet);
            List<RuleList> newRules = null;
            if (rateRules != null) {
                newRules = new ArrayList<>();
                for (RuleList ruleList : rateRules) {
                    RuleList rl = new RuleList();
                    rl.assign(ruleList);
                    newRules.add(rl);
                }
            }
            // The template is always rebuilt as a new FlatCostTab from costTabTemplate. Its rates
            // are applied against the project's cost quota only when the item's root is a Project,
            // honouring userRateDefined.
            CostTab template = new FlatCostTab();
            template.assign(costTabTemplate);
            item.setCondSet(cs);
            feeHolder.setRateRules(newRules);
            feeHolder.setCostTemplate(template);
            IBaseItem root = item.getRoot();
            if (root instanceof Project) {
                RateApplyDealer.getRateApply().applyToTemplateCostTab(((Project) root).getCostQuota(), feeHolder, template, userRateDefined);
            }
            // Any rate entries already computed for the holder are dropped and replaced by an
            // empty LevelRateTable before the scheme is checked.
            feeHolder.getRateTable().clear();
            feeHolder.setRateTable(new LevelRateTable());
            // Tables are regenerated only when the scheme name changes. With old "A" and new "A"
            // it returns; with old "A" and new "B" it regenerates; with old empty and new empty it
            // returns; with old empty and new "B" it regenerates; with old "A" and new null the
            // name becomes null and it still regenerates.
            String oldScheme = feeHolder.getCostTabSchemeName();
            if (oldScheme != null && !"".equals(oldScheme)) {
                if (oldScheme.equals(costTabScheme)) {
                    return;
                }
            } else if (costTabScheme == null || "".equals(costTabScheme)) {
                return;
            }
            feeHolder.setCostTabSchemeName(costTabScheme);
            changeCostTabScheme(feeHolder);
        }
    }

    /**
     * 功能：表格切换
     *
     * @param feeHolder
     */
    public static void changeCostTabScheme(IFeeHolder feeHolder) {
        // Nothing happens unless the holder is a BaseItem whose root is a Project, because the
        // project's cost quota supplies the tables.
        if (feeHolder instanceof BaseItem) {
            IBaseItem root = ((BaseItem) feeHolder).getRoot();
            if (root instanceof Project) {
                Project project = (Project) root;
                String costTabScheme = feeHolder.getCostTabSchemeName();
                // A spec listing is rebuilt directly. For a unit project, each direct child spec
                // listing is rebuilt with the unit project's scheme unless it has its own cost tab
                // template, so independently set listings keep their tables. Other holder types
                // are ignored.
                if (feeHolder instanceof SpecListing) {
                    SpecListing spec = (SpecListing) feeHolder;
                    procSpecListingCostTabs(project, costTabScheme, spec);
                } else if (feeHolder instanceof UnitProject) {
                    UnitProject unitPrj = (UnitProject) feeHolder;
                    for (int i = 0; i < unitPrj.subSize(); i++) {
                        BaseItem sub = unitPrj.getItem(i);
                        if (sub instanceof SpecListing) {
                            if (((SpecListing) sub).hasOwnCostTabTemplate()) {
                                continue;
                            }
                            SpecListing sl = (SpecListing) sub;
                            procSpecListingCostTabs(project, costTabScheme, sl);
                        }
                    }
                }
            }
        }
    }

    /**
     * The current tab list is snapshotted before assemble replaces the tables and again
     * afterwards, so old and new tabs can be paired by index.
     */
    private static void procSpecListingCostTabs(Project project, String costTabScheme, SpecListing spec) {
        List<CostTab> costTabs = drawListFrom(spec.getCostTabList());
        CostTabAssembler.assemble(spec, project.getCostQuota(), costTabScheme);
        List<CostTab> newCostTabs = drawListFrom(spec.getCostTabList());
        // When the child named "CS" is a StepCost, its old tab and its reassembled tab are
        // appended at the end of the two lists, keeping the index pairing aligned.
        IScript csItem = spec.getObjectByName("CS");
        if (csItem instanceof StepCost) {
            StepCost stepCost = (StepCost)csItem;
            costTabs.add(stepCost.getCostTab());
            CostTabAssembler.assemble(stepCost, project.getCostQuota(), costTabScheme);
            newCostTabs.add(stepCost.getCostTab());
        }
        // Control totals are copied before audits because copyCostTabAudits clears both lists when
        // it finishes.
        copyCostTabCtrlPrices(costTabs, newCostTabs);
        copyCostTabAudits(costTabs, newCostTabs);
    }

    private static void copyCostTabCtrlPrices(List<CostTab> costTabs, List<CostTab> newCostTabs) {
        // Copying is positional, so nothing is carried over if either list is empty or their sizes
        // differ. For example, 3 old tabs and 2 new tabs means no control totals survive the
        // rebuild.
        if (CollectionUtil.isEmpty(costTabs)) {
            return;
        }
        if (CollectionUtil.isEmpty(newCostTabs)) {
            return;
        }
        if (costTabs.size() != newCostTabs.size()) {
            return;
        }
        for (int index = 0 ; index < costTabs.size(); index ++) {
            CostTab costTab = costTabs.get(index);
            CostTab newCostTab = newCostTabs.get(index);
            newCostTab = copyCostTabCtrlPrice(costTab, newCostTab);
        }
    }

    /**
     * For each old CalcCostItem, its control total is written to the new item with the same code.
     * Codes missing from the new tab are dropped, and other item types are ignored. An up message
     * is then sent so the new tab's totals are recalculated.
     */
    private static CostTab copyCostTabCtrlPrice(CostTab costTab, CostTab newCostTab) {
        List<BaseItem> oldChildren = costTab.getChildren();
        List<BaseItem> newChildren = newCostTab.getChildren();
        if (CollectionUtil.isEmpty(oldChildren)) {
            return newCostTab;
        }
        if (CollectionUtil.isEmpty(newChildren)) {
            return newCostTab;
        }
        for (BaseItem baseItem : oldChildren) {
            if (!(baseItem instanceof CalcCostItem)) {
                continue;
            }
            CalcCostItem oldCalcCostItem = (CalcCostItem) baseItem;
            double ctrlTotal = oldCalcCostItem.getCtrlTotal();
            int index = newCostTab.getItemIndexByCode(oldCalcCostItem.getCode());
            if (index >= 0) {
                CalcCostItem newCalcCostItem = (CalcCostItem) newCostTab.getItem(index);
                newCalcCostItem.setCtrlTotal(ctrlTotal);
            }
        }
        newCostTab.calcNotify(newCostTab, IMessage.MsgType.UPMSG_TYPE);
        return newCostTab;
    }

    /**
     * Returns a fresh ArrayList holding the same tabs. Later add and clear calls on the snapshot
     * therefore leave the spec listing's own list untouched.
     */
    private static List<CostTab> drawListFrom(List<CostTab> list) {
        List<CostTab> newList = new ArrayList<>();
        newList.addAll(list);
        return newList;
    }

    /**
     * Unlike the control-total copy, empty lists pass this check, but null lists or differing
     * sizes skip the copy. Both lists passed in are cleared after the pairs are processed.
     */
    private static void copyCostTabAudits(List<CostTab> costTabs, List<CostTab> newCostTabs) {
        if (costTabs == null || newCostTabs == null) {
            return;
        }
        if (costTabs.size() != newCostTabs.size()) {
            return;
        }
        for (int i = 0 ; i < costTabs.size() ; i ++) {
            CostTab costTab = costTabs.get(i);
            CostTab newCostTab = newCostTabs.get(i);
            newCostTab = copyCostTabAudit(costTab, newCostTab);
        }
        costTabs.clear();
        newCostTabs.clear();
    }

    /**
     * The new tab's children are replaced by the list returned from insertNotNullAuditItems, built
     * from the new and old children. The audit object then moves from the old tab to the new one
     * and is removed from the old tab, and calcAuditNotify recomputes the audit values upward.
     */
    private static CostTab copyCostTabAudit(CostTab costTab, CostTab newCostTab) {
        FlatCostTabHandler handler = new FlatCostTabHandler();
        List<BaseItem> insertNotNullAuditItems = handler.insertNotNullAuditItems(newCostTab.getChildren(), costTab.getChildren());
        newCostTab.clear();
        for (BaseItem baseItem : insertNotNullAuditItems) {
            newCostTab.add(baseItem);
        }
        newCostTab.setAudit(costTab.getAudit());
        costTab.setAudit(null);
        newCostTab.calcAuditNotify(newCostTab, IMessage.MsgType.UPMSG_TYPE);
        return newCostTab;
    }

    /**
     * 应用费率
     *
     * @param costItem
     * @param remainUserRate 是否保留用户锁定的费率
     */
    public static void applyRates(CostItem costItem, boolean remainUserRate) {
        // For a unit project, rates go to each direct child spec listing; a spec listing is
        // handled directly, and other CostItems are ignored. The cost quota comes from the project
        // root and is null when the root is not a Project.
        if (costItem instanceof UnitProject) {
            UnitProject unitProject = (UnitProject) costItem;
            CostQuota costQuota = getCostQuota(costItem);
            List<BaseItem> items = unitProject.getChildren();
            if (items == null || items.isEmpty()) {
                return;
            }
            for (BaseItem item : items) {
                if (item instanceof SpecListing) {
                    SpecListing specListing = (SpecListing) item;
                    applySpecListing(costQuota, specListing, remainUserRate);
                }
            }
        } else if (costItem instanceof SpecListing) {
            SpecListing specListing = (SpecListing) costItem;
            CostQuota costQuota = getCostQuota(costItem);
            applySpecListing(costQuota, specListing, remainUserRate);
        }
    }

    /**
     * 功能：应用某种费率
     *
     * @param costItem
     * @param code 费率的编码
     */
    public static void applyRateByCode(CostItem costItem, String code) {
        // Uses the same dispatch as applyRates, but only the rate with the given code is applied,
        // including to each listing's template tab.
        if (costItem instanceof UnitProject) {
            UnitProject unitProject = (UnitProject) costItem;
            CostQuota costQuota = getCostQuota(costItem);
            List<BaseItem> items = unitProject.getChildren();
            if (items == null || items.isEmpty()) {
                return;
            }
            for (BaseItem item : items) {
                if (item instanceof SpecListing) {
                    SpecListing specListing = (SpecListing) item;
                    applySpecListingByCode(costQuota, specListing, code);
                }
            }
        } else if (costItem instanceof SpecListing) {
            SpecListing specListing = (SpecListing) costItem;
            CostQuota costQuota = getCostQuota(costItem);
            applySpecListingByCode(costQuota, specListing, code);
        }
    }

    /**
     * 功能：分部分项恢复表格和费率设置为默认项目
     *
     * @param specListing
     */
    public static void resetSpecListingSetting(SpecListing specListing) {
        // After the template, conditions, rules, rate table and scheme name are cleared,
        // changeCostTabScheme reads the now-null scheme name. It then reassembles this listing's
        // tables with a null scheme.
        if (specListing != null) {
            specListing.setCostTemplate(null);
            specListing.setCondSet(null);
            specListing.setRateRules(null);
            specListing.setRateTable(null);
            specListing.setCostTabSchemeName(null);
            changeCostTabScheme(specListing);
        }
    }

    /**
     * 功能：所有分部分项取消独立设置
     *
     * @param unitProject
     */
    public static void resetAllSpecListingSetting(UnitProject unitProject) {
        // Only listings that have their own cost tab template are reset; the others keep their
        // settings. A null or empty child list returns at once.
        List<BaseItem> items = unitProject.getChildren();
        if (items == null || items.isEmpty()) {
            return;
        }
        for (BaseItem item : items) {
            if (item instanceof SpecListing) {
                SpecListing specListing = (SpecListing) item;
                if (specListing.hasOwnCostTabTemplate()) {
                    resetSpecListingSetting(specListing);
                }
            }
        }
    }

    /**
     * Yields the project's cost quota, or null when the root is not a Project; callers pass that
     * null on to the rate dealer unchanged.
     */
    private static CostQuota getCostQuota(CostItem item) {
        IBaseItem root = item.getRoot();
        if (root instanceof Project) {
            Project project = (Project) root;
            return project.getCostQuota();
        }
        return null;
    }

    private static void applySpecListing(CostQuota costQuota, SpecListing item, boolean remainUserRate) {
        RateApplyDealer.getRateApply().applySpecListing(costQuota, item, remainUserRate);
        // The step cost is found by position here: the child at index 1 gets rates only if it is a
        // StepCost. Table rebuilding instead looks it up by the name "CS".
        BaseItem baseItem = item.getItem(1);
        if (baseItem instanceof StepCost) {
            RateApplyDealer.getRateApply().applyStepCost(costQuota, (StepCost) baseItem, remainUserRate);
        }
    }

    private static void applySpecListingByCode(CostQuota costQuota, SpecListing item, String code) {
        RateApplyDealer.getApplyRateByCode().applySpecListingByCode(costQuota, item, code);
        // Applying by code also updates the listing's cost tab template, which applySpecListing
        // does not do.
        RateApplyDealer.getApplyRateByCode().applyToTemplateTabByCode(costQuota, item, item.getCostTabTemplate(), code);
        BaseItem baseItem = item.getItem(1);
        if (baseItem instanceof StepCost) {
            RateApplyDealer.getApplyRateByCode().applyStepCostByCode(costQuota, (StepCost)baseItem, code);
        }
    }

    /**
     * 功能：  重设定额费用组成模板
     *
     * @param costItem 费用项
     * @return 审前数据未被清空时的提示，否则为null
     */
    public static String setQuotaTemplate(CostItem costItem) {
        // Every Quota found by getChildItemByClass is passed to useTemplateCostTab, even after one
        // has returned true. The message is returned if any call returned true; otherwise, or when
        // there are no quotas, null is returned.
        Class[] types = new Class[]{Quota.class};
        List<BaseItem> items = costItem.getChildItemByClass(types, types);
        boolean result = false;
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }
        FlatCostTabHandler handler = new FlatCostTabHandler();
        for (BaseItem item : items) {
            Quota quota = (Quota) item;
            if (handler.useTemplateCostTab(quota)) {
                result = result ? result : true;
            }
        }
        return result ? "由于定额费用组成表中含有审前数据，导致取消独立取费恢复模板时审前数据未被清空" : null;
    }

    public static void applyFeeSettingToSameUnitPrjs(List<UnitProject> lstUnitProjects,
                                                     CondSet condSet,
                                                     List<RuleList> rateRules,
                                                     CostTab costTabTemplate,
                                                     String costTabScheme,
                                                     boolean isCancelConSet) {
        // For each unit project, independent listing settings are optionally reset first so the
        // shared settings reach every listing. The settings are then copied and rates applied
        // while keeping user-locked values. Down then up messages are sent, and the whole project
        // is recalculated once per unit project.
        if (CollectionUtil.isEmpty(lstUnitProjects)) {
            return;
        }
        for (UnitProject unitPrj : lstUnitProjects) {
            if (isCancelConSet) {
                resetAllSpecListingSetting(unitPrj);
            }
            applyFeeSettingToUnitPrj(unitPrj, condSet, rateRules, costTabTemplate, costTabScheme);
            FeeRateService.applyRates(unitPrj, true);
            unitPrj.calcNotify(unitPrj, IMessage.MsgType.DOWNMSG_TYPE);
            unitPrj.calcNotify(unitPrj, IMessage.MsgType.UPMSG_TYPE);
            IBaseItem item = unitPrj.getRoot();
            if (item instanceof Project) {
                Project project = (Project) item;
                project.calc();
            }
        }
    }

    public static void applyFeeSettingToUnitPrj(IFeeHolder feeHolder,
                                                CondSet condSet,
                                                List<RuleList> rateRules,
                                                CostTab costTabTemplate,
                                                String costTabScheme) {
        // Unlike changeFeeSetting, a null condition set, rule list or template leaves that setting
        // untouched; only non-null arguments are copied. Template rates are applied without
        // keeping user-defined rates.
        if (!(feeHolder instanceof CostItem)) {
            return;
        }
        CostItem item = (CostItem) feeHolder;
        if (condSet != null) {
            CondSet tmpConSet = new CondSet("", "");
            tmpConSet.assign(condSet);
            item.setCondSet(tmpConSet);
        }
        if (rateRules != null) {
            List<RuleList> newRules = new ArrayList<>();
            for (RuleList ruleList : rateRules) {
                RuleList rl = new RuleList();
                rl.assign(ruleList);
                newRules.add(rl);
            }
            feeHolder.setRateRules(newRules);
        }
        if (costTabTemplate != null) {
            CostTab template = new FlatCostTab();
            template.assign(costTabTemplate);
            feeHolder.setCostTemplate(template);
            IBaseItem root = item.getRoot();
            if (root instanceof Project) {
                RateApplyDealer.getRateApply().applyToTemplateCostTab(((Project) root).getCostQuota(), feeHolder, template, false);
            }
        }
        feeHolder.getRateTable().clear();
        feeHolder.setRateTable(new LevelRateTable());
        // The scheme switch is skipped when the new name is null or empty, or when
        // StringUtil.sameStr matches it to the old one. Unlike changeFeeSetting, this path can
        // never clear a scheme name.
        String oldScheme = feeHolder.getCostTabSchemeName();
        if (StringUtil.isStringEmptyOrNull(costTabScheme)) {
            return;
        }
        if (StringUtil.sameStr(oldScheme, costTabScheme)) {
            return;
        }
        feeHolder.setCostTabSchemeName(costTabScheme);
        changeCostTabScheme(feeHolder);
    }

    /**
     * The order is: cost-quota rules and the project fee-rate map first, then every unit project,
     * then spec listings with their own rules, then optionally quotas. A down message and a full
     * project calc run last.
     */
    public static void setFeeRateByOption(Project project, List<FeeRateDictOption> items, boolean remainUserRate, boolean dealOwnerQuota) {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        setCostQuotaRate(project, items, remainUserRate);
        setUnitProjectRate(project, items, remainUserRate);
        setSpeclistingProjectRate(project, items, remainUserRate);
        if (dealOwnerQuota) {
            applyRateForQuota(project, remainUserRate);
        }
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        project.calc();
    }

    private static void applyRateForQuota(Project project, boolean remainUserRate) {
        applyRateForQuota((CostItem) project, remainUserRate);
    }

    /**
     * The cost quota is resolved before the empty check. Each Quota returned by getChildrenByClass
     * then gets rates applied individually.
     */
    public static void applyRateForQuota(CostItem costItem, boolean remainUserRate) {
        List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
        CostQuota costQuota = FeeRateService.getCostQuota(costItem);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            RateApplyDealer.getRateApply().applyQuota(costQuota, quota, remainUserRate);
        }
    }

    public static void applyRateForQuotaByCode(CostItem costItem, String code) {
        List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
        CostQuota costQuota = FeeRateService.getCostQuota(costItem);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            RateApplyDealer.getApplyRateByCode().applyQuotaByCode(costQuota, quota, code);
        }
    }

    /**
     * Only listings with their own rule lists are updated. Each one gets the option values written
     * into its rules, a new rate table, rate application, template rates, then down and up
     * messages.
     */
    private static void setSpeclistingProjectRate(Project project, List<FeeRateDictOption> items, boolean remainUserRate) {
        List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings)) {
            return;
        }
        for (SpecListing specListing : speclistings) {
            if (specListing.hasOwnRuleList()) {
                List<RuleList> ruleLists = specListing.getRateRules();
                setRuleListValue(items, ruleLists, remainUserRate);
                specListing.setRateTable(new LevelRateTable());
                FeeRateService.applyRates(specListing, remainUserRate);
                RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), specListing, specListing.getCostTabTemplate(), remainUserRate);
                specListing.calcNotify(specListing, IMessage.MsgType.DOWNMSG_TYPE);
                specListing.calcNotify(specListing, IMessage.MsgType.UPMSG_TYPE);
            }
        }
    }

    /**
     * Runs the same sequence for every unit project. Calling applyRates on a unit project also
     * reapplies rates to its child spec listings.
     */
    private static void setUnitProjectRate(Project project, List<FeeRateDictOption> items, boolean remainUserRate) {
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {
            return;
        }
        for (UnitProject unitProject : unitProjects) {
            List<RuleList> ruleLists = unitProject.getRateRules();
            setRuleListValue(items, ruleLists, remainUserRate);
            unitProject.setRateTable(new LevelRateTable());
            FeeRateService.applyRates(unitProject, remainUserRate);
            RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), unitProject, unitProject.getCostTabTemplate(), remainUserRate);
            unitProject.calcNotify(unitProject, IMessage.MsgType.DOWNMSG_TYPE);
            unitProject.calcNotify(unitProject, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    /**
     * With no cost quota, the project fee-rate map is not updated either, since
     * updateProjectFeeRate is only reached after the null check.
     */
    private static void setCostQuotaRate(Project project, List<FeeRateDictOption> items, boolean remainUserRate) {
        CostQuota costQuota = project.getCostQuota();
        if (costQuota == null) {
            return;
        }
        List<RuleList> ruleLists = costQuota.getAllRateRules();
        setRuleListValue(items, ruleLists, remainUserRate);
        updateProjectFeeRate(project, items);
    }

    /**
     * The branch type is passed as null, so setRuleListValue falls back to each rule list's name
     * when matching branch targets.
     */
    public static void setCostQuotaRate(Project project, Map<String, FeeRateInfo> modifyRate) {
        if (CollectionUtil.isMapEmpty(modifyRate)) {
            return;
        }
        CostQuota costQuota = project.getCostQuota();
        if (costQuota == null) {
            return;
        }
        List<RuleList> ruleLists = costQuota.getAllRateRules();
        setRuleListValue(modifyRate, ruleLists, null);
    }

    /**
     * Project rule lists are grouped in tuples whose left string serves as the type for branch
     * matching.
     */
    public static void setProjectRate(Project project, Map<String, FeeRateInfo> modifyRate) {
        Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
        if (rateRuleTuples == null || rateRuleTuples.isEmpty()) {
            return;
        }
        for (Tuple<String, List<RuleList>> tuple : rateRuleTuples) {
            List<RuleList> ruleLists = tuple.right();
            setRuleListValue(modifyRate, ruleLists, tuple.left());
        }
    }

    /**
     * The unit project's type string is used as the branch-matching type for all of its rule
     * lists.
     */
    public static void setUnitProjectRate(Project project, Map<String, FeeRateInfo> modifyRate) {
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {
            return;
        }
        for (UnitProject unitProject : unitProjects) {
            List<RuleList> ruleLists = unitProject.getRateRules();
            //参数值也要设置
            setRuleListValue(modifyRate, ruleLists, unitProject.getUnitProjectType());
        }
    }

    /**
     * Each top-level rule of every list is looked up by code in the map, and unmatched rules are
     * skipped. An info without sub-infos sets its percent value on the rule's leaves. An info with
     * sub-infos walks the branch tree; the type is the given one, or the list name when the given
     * one is empty.
     */
    private static void setRuleListValue(Map<String, FeeRateInfo> modifyRate, List<RuleList> ruleLists, String type) {
        if (CollectionUtil.isEmpty(ruleLists)) {
            return;
        }
        for (RuleList ruleList : ruleLists) {
            List<Rule> rules = ruleList.getItems();
            //子结构
            for (Rule rule : rules) {
                FeeRateInfo info = modifyRate.get(rule.getCode());
                if (info == null) {
                    continue;
                }
                if (!info.hasInfos()) {
                    setRuleValue(rule, info.getPercentValue());

                } else {
                    //type要取是类别还是父节点，取父节点的value
                    modifyBranchFeeRate(info, rule, StringUtil.isStringEmptyOrNull(type) ? ruleList.getName() : type, "");
                }
            }
        }
    }

    /**
     * Only leaf rules receive the value; a rule with sub-items passes it down recursively. For
     * example, a rule with two leaf sub-items sets both leaves and leaves its own value unchanged.
     */
    private static void setRuleValue(Rule rule, String percentValue) {
        //规费子项可能不止一个
        List<Rule> items = rule.getItems();
        if (CollectionUtil.isEmpty(items)) {
            rule.setValue(percentValue);
        } else {
            for (Rule subRule : items) {
                setRuleValue(subRule, percentValue);
            }
        }
    }

    /**
     * Walks the FeeRateInfo tree alongside rule branches selected by the info's condition name and
     * each sub-info's value. The targetType narrows which leaf branches may be set, and starts as
     * "" from the caller.
     */
    private static void modifyBranchFeeRate(FeeRateInfo info, Rule rule, String type, String targetType) {
        if (rule == null && !info.hasInfos()) {
            return;
        }
        List<FeeRateInfo> subInfos = info.getInfos();
        for (FeeRateInfo feeRateInfo : subInfos) {
            //是否有下级分支的参数设置
            if (feeRateInfo.hasInfos()) {
                //取条件的分支
                Rule branch = rule.getBranch(info.getCondName(), feeRateInfo.getVal());
                if (branch == null) {
                    branch = rule;
                }

                //单位工程类别条件以分支值作为目标类别
                if (StringUtil.sameStr("单位工程类别", info.getCondName())) {
                    // Under the "单位工程类别" condition, the sub-info's value becomes the target type
                    // for all deeper levels; other conditions keep the current target.
                    modifyBranchFeeRate(feeRateInfo, branch, type, feeRateInfo.getVal());
                } else {
                    modifyBranchFeeRate(feeRateInfo, branch, type, targetType);
                }
            } else {
                Rule branch = rule.getBranch(info.getCondName(), feeRateInfo.getVal());
                if (branch != null) {
                    // A matched leaf branch is always set when StringUtil.hasEmpty reports an
                    // empty target or type. Otherwise it is set only when type ends with
                    // targetType: with type "AB", target "B" sets the value and target "C" does
                    // not.
                    if (StringUtil.hasEmpty(targetType, type)) {
                        setRuleValue(branch, feeRateInfo.getPercentValue());
                    } else {
                        //只有下钻到目标项才设置参数值
                        if (type.endsWith(targetType)) {
                            setRuleValue(branch, feeRateInfo.getPercentValue());
                        }
                    }
                } else {
                    //如果规则没有条件判断，项目没有对应编码，则要直接设置规费项的费率值
                    if (StringUtil.isStringEmptyOrNull(type)) {
                        // Without a matching branch, an empty type gives nothing to compare
                        // sub-info values against, so this sub-info is skipped.
                        continue;
                    }
                    // The rule itself is set directly only when it has no sub-items and type ends
                    // with the sub-info's value; a rule with sub-items is left unchanged.
                    if (type.endsWith(feeRateInfo.getVal()) && CollectionUtil.isEmpty(rule.getItems())) {
                        rule.setValue(feeRateInfo.getPercentValue());
                    }
                }
            }
        }
    }

    private static void updateProjectFeeRate(Project project, List<FeeRateDictOption> items) {
        // The project's fee-rate map is created if missing. Each option's formatted value is then
        // stored under the option name, overwriting any earlier entry.
        Map<String, String> feeRateMap = project.getFeeRate();
        if (feeRateMap == null) {
            feeRateMap = new HashMap<String, String>();
            project.setFeeRate(feeRateMap);
        }
        for (FeeRateDictOption option : items) {
            feeRateMap.put(option.getName(), getStrValue(option.getValue()));
        }
    }

    /**
     * Every option is matched against the rules of every list, so an option whose code appears in
     * several lists updates all of them.
     */
    private static void setRuleListValue(List<FeeRateDictOption> items, List<RuleList> ruleLists, boolean remainUserRate) {
        if (CollectionUtil.isEmpty(ruleLists)) {
            return;
        }
        for (FeeRateDictOption option : items) {
            for (RuleList ruleList : ruleLists) {
                setRuleValue(option, ruleList.getItems(), remainUserRate);
            }
        }
    }

    /**
     * Codes are matched case-insensitively at every depth, and recursion continues into sub-rules
     * even after a match. With remainUserRate, a value equal to its default counts as unlocked:
     * value "3", default "3" and new 4 sets both to 4. Value "5", default "3" keeps "5" while the
     * default still becomes 4.
     */
    private static void setRuleValue(FeeRateDictOption option, List<Rule> rules, boolean remainUserRate) {
        if (CollectionUtil.isEmpty(rules)) {
            return;
        }
        String code = option.getCode();
        Double value = option.getValue();
        //子结构
        for (Rule rule : rules) {
            if (StringUtil.sameStrIgnoreCase(code, rule.getCode())) {
                String newStr = getStrValue(value);
                if (!remainUserRate || StringUtil.sameStr(rule.getValue(), rule.getDefValue())) {
                    rule.setValue(newStr);
                }
                rule.setDefValue(newStr);
            }
            setRuleValue(option, rule.getItems(), remainUserRate);
        }
    }

    /**
     * Formats the value with formatDecimalByDef. If that throws NumberFormatException,
     * String.valueOf(value) is used instead.
     */
    private static String getStrValue(Double value) {
        String newStr = "";
        try {
            newStr = StringUtil.formatDecimalByDef(value);
        } catch (NumberFormatException e) {
            newStr = String.valueOf(value);
        }
        return newStr;
    }

    /**
     * For each code, the old tab is read before reassembly and the new one afterwards under the
     * same code. The "ZJHZ" code maps to table type "SpecListing"; other codes are their own type.
     * Control totals and audits are then copied as single-element pairs, and an empty code list
     * does nothing.
     */
    public static void restoreSpecListingDefCostTab(Project project, SpecListing spec, String... tabCodes) {
        if (CollectionUtil.isEmpty(tabCodes)) {
            return;
        }
        for (String tabCode : tabCodes) {
            String tabType = tabCode;
            CostTab costTab = spec.getCostTabByCode(tabCode);
            if (StringUtil.sameStr("ZJHZ", tabCode)) {
                tabType = "SpecListing";
            }
            assembleCostTab(spec, project.getCostQuota(), tabType);
            CostTab newCostTab = spec.getCostTabByCode(tabCode);
            copyCostTabCtrlPrices(CollectionUtil.createList(costTab), CollectionUtil.createList(newCostTab));
            copyCostTabAudits(CollectionUtil.createList(costTab), CollectionUtil.createList(newCostTab));
        }
    }

    /**
     * The source table is picked in three steps. First, the listing's scheme for its "单位工程类别"
     * condition maps the type to a table name. Failing that, tables are searched by a condition
     * set that includes an added empty "取费模板" condition. Failing both, an empty FlatCostTab is
     * created with that code and an empty sum code. The chosen table is cloned, set on the
     * listing, and given rates without keeping user rates.
     */
    private static void assembleCostTab(SpecListing specListing, CostQuota costQuota, String costTabType) {
        String costTabScheme = specListing.getCostTabSchemeName();
        CondSet condSet = new CondSet(null, null);
        specListing.getAllCondSet(condSet);
        String spec = condSet.getCondValue("单位工程类别");
        condSet.addCond("取费模板", "", null);
        CostTabScheme cs = null;
        if (costTabScheme != null) {
            cs = costQuota.getCostTabSchemeBySpecAndName(spec, costTabScheme);
        }
        CostTab costTab = null;
        if (cs != null) {
            costTab = costQuota.getCostTabByName(costTabType, cs.getScheme().get(costTabType));
        }
        if (costTab == null) {
            costTab = costQuota.getCostTabByCond(costTabType, condSet);
        }
        CostTab newCostTab;
        if (costTab != null) {
            newCostTab = CostTabAssembler.cloneCostTab(costTab);
        } else {
            newCostTab = new FlatCostTab();
            newCostTab.setCode(costTabType);
            newCostTab.setSumCode("");
        }
        specListing.setCostTab(newCostTab);
        RateApplyDealer.getRateApply().applySpecListing(costQuota, specListing, false);
    }
}
