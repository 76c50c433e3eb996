/*
 * Produces at most one line per unit project. The line sums differences in measure costs (StepCost
 * children) and in other-item costs (the QT cost table of each SpecListing), keeping only the sign
 * that isParseDiff accepts. The two private summaries add to totalDiff and may set
 * isRateAuditChange, which getUnitFeeSummary then reads to pick the stated reason, so both must
 * run first. getValue clears the flag for each unit; only setStartNo clears totalDiff.
 */
package com.drametia.atom.cost.business.project.audit.parse;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 单位工程措施项目费和其他项目费的审核增减摘要
 */
public abstract class AbsUnitCostTabParse extends BaseAuditParamParse {

    /**
     * True when any included cost table has an item whose audited rate differs from its own rate;
     * it is tracked per unit.
     */
    private boolean isRateAuditChange;

    @Override
    public List<String> getValue(CostItem cItem) {
        // 标识置空
        isRateAuditChange = false;
        UnitProject unit = (UnitProject) cItem;
        List<String> result = new ArrayList<>();
        String detail = getUnitFeeSummary(unit);
        if (!StringUtil.isStringEmptyOrNull(detail)) {
            result.add(detail);
            // Only a non-empty line advances rowNo. When nothing differs the result is an empty
            // list, not null.
            rowNo++;
        }
        return result;
    }

    /**
     * 解析该差异值要不要输出，比如只出差增，只出差减
     */
    protected abstract boolean isParseDiff(double totalDiff);

    /**
     * 获取单位工程其他费用摘要（措施项目费和其他项目费），无差异时返回null
     */
    public String getUnitFeeSummary(UnitProject unit) {
        // 措施项目费
        String summary = getStepCostSummary(unit);
        List<String> analyLst = new ArrayList<String>();
        if (!StringUtil.isStringEmptyOrNull(summary)) {
            analyLst.add(summary);
        }
        // Measure costs are listed before other-item costs. Each getter returns an empty string
        // when the unit has no such children and null when its filtered sum fails isParseDiff;
        // both count as empty here.
        summary = getQTSummary(unit);
        if (!StringUtil.isStringEmptyOrNull(summary)) {
            analyLst.add(summary);
        }
        if (CollectionUtil.isEmpty(analyLst)) {
            return null;
        }
        // The default reason is the listing-level change. When a rate change was seen, the reason
        // says both changes had an effect.
        String anaResult = "分部分项工程费审核增减";
        if (isRateAuditChange) {
            anaResult = new StringBuilder(anaResult).append("和费率审核增减同时影响").toString();
        }
        return String.format("%s其他费用：%s，原因是%s。", getNoPrefix(), StringUtil.join(analyLst, "，"), anaResult);
    }

    /**
     * 获取各专业QT费用表（其他项目费）的差异摘要
     *
     * @param unit 单位工程
     */
    private String getQTSummary(UnitProject unit) {
        String result = "";
        List<SpecListing> specs = unit.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(specs)) {
            return result;
        }
        double qtDiff = 0d;
        for (SpecListing specListing : specs) {
            // Each SpecListing is expected to have a QT table whose audit is a BaseAudit.
            CostTab ctQT = specListing.getCostTabByCode("QT");
            double qtTotal = ctQT.getTotal();
            double auditTotal = ((BaseAudit) ctQT.getAudit()).getAuditTotal();
            int totalDec = specListing.getAuditCostTabTotalPrecision(null, ctQT.getCode(), "", true);
            // The difference is the listing total minus the audit total, rounded to the table's
            // audit precision before the sign test.
            double curQtDiff = FuncMath.roundFloatTo(qtTotal - auditTotal, totalDec);
            // Items of the other sign are skipped, so they neither offset the sum nor set the rate
            // flag; for a decrease parser, tables with -100, 30 and -20 give -120.
            if (!isParseDiff(curQtDiff)) {
                continue;
            }
            qtDiff += curQtDiff;
            isRateAuditChange = isRateAuditChange || isRateAuditChange(ctQT);
        }
        // This fails only when every table was skipped, because kept values share one sign and are
        // nonzero.
        if (!isParseDiff(qtDiff)) {
            return null;
        }
        totalDiff += qtDiff;
        result = String.format("其他项目费%s%s元", getHZHJ(qtDiff), StringUtil.formatDecimalByDef(Math.abs(qtDiff)));
        return result;
    }

    /**
     * 措施项目费摘要输出
     */
    private String getStepCostSummary(UnitProject unit) {
        String result = "";
        List<StepCost> stepCosts = unit.getChildrenByClass(StepCost.class);
        if (CollectionUtil.isEmpty(stepCosts)) {
            return result;
        }
        double stepCostDiff = 0d;
        // One precision, from the project's StepCostListing.Total setting, serves every step cost;
        // the unit's root must be a Project.
        int stepListingTotalPrec = ((Project) unit.getRoot()).getProjectParam().getAuditPrecision("StepCostListing.Total");
        for (StepCost stepCost : stepCosts) {
            double stepTotal = stepCost.getTotal();
            double auditTotal = ((BaseAudit) stepCost.getAudit()).getAuditTotal();
            double curStepCostDiff = FuncMath.roundFloatTo(stepTotal - auditTotal, stepListingTotalPrec);
            if (!isParseDiff(curStepCostDiff)) {
                continue;
            }
            stepCostDiff += curStepCostDiff;
            // Each step cost's own cost table is checked, and once the flag is true it stays true.
            isRateAuditChange = isRateAuditChange || isRateAuditChange(stepCost.getCostTab());
        }
        if (!isParseDiff(stepCostDiff)) {
            return null;
        }
        totalDiff += stepCostDiff;
        result = String.format("措施项目费%s%s元", getHZHJ(stepCostDiff), StringUtil.formatDecimalByDef(Math.abs(stepCostDiff)));
        return result;
    }

    /**
     * 费用表中是否有费用项的审定费率与送审费率不一致
     */
    private boolean isRateAuditChange(CostTab ct) {
        // A null or childless table counts as no rate change.
        if (ct == null || !ct.hasChildren()) {
            return false;
        }
        List<FlatCalcCostItem> calcItems = ct.getChildrenByClass(FlatCalcCostItem.class);
        Iterator<FlatCalcCostItem> iterator = calcItems.iterator();
        while (iterator.hasNext()) {
            FlatCalcCostItem flatCalcCostItem = iterator.next();
            // Each flat calc item's audit must be a NormalCalcCostItemAudit; the first item with a
            // differing rate ends the scan.
            NormalCalcCostItemAudit baseAudit = (NormalCalcCostItemAudit) flatCalcCostItem.getAudit();
            if (!NumberUtil.sameDouble(baseAudit.getAuditRate(), flatCalcCostItem.getRate())) {
                return true;
            }
        }
        return false;
    }

}
