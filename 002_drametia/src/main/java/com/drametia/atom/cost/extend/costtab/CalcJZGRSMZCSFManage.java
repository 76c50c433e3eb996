/*
 * Works out the rate for the building-worker real-name guarantee measure fee and writes it into
 * qualifying unit projects. A SpecListing qualifies by its "单位工程类别" condition and, for some types,
 * its sub-type. calcJZGRSMZCSJSTotal sums the evaluated base expression of the "JZGRSMZCSF" item
 * in the "CS" step cost of each qualifying listing. calcJZGRSMZCSFRate matches a total against the
 * ranges of a policy rule and turns the matched value or formula into a rate. applyJZGRSMZCSFRate
 * takes a total, computes that one rate and sets it on every qualifying listing's item.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Range;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 建筑工人实名制保证措施费计算
 */
public class CalcJZGRSMZCSFManage {

    /**
     * Condition key for the sub-type, read only when the type is one of UNITPROJECT_NEEDSUB_TYPES.
     */
    private static String UNITPRJ_SUB_TYPE_NAME = "单位工程子类别";
    public static final String UNITPRJ_TYPE_NAME = "单位工程类别";
    public static final String SMZJSF_CODE = "SMZJSF";
    public static final String FEE_CALC_TYPE = "费用计算";

    //单位工程需要根据子类别进行判断的类别
    private static String[] UNITPROJECT_NEEDSUB_TYPES = {"土建", "安装", "装饰"};
    //单位工程计算类别
    private static String[] UNITPROJECT_TYPES = {"装配式建筑", "市政", "园林"};
    //不同子类别的计算类别
    private static String[] SUB_UNITPROJECT_TYPES = {"房屋建筑与装饰工程", "桩基础工程", "室外总体工程", "装配式建筑工程", "园林建筑工程", "园林绿化种植工程", "园林绿化养护工程"};

    /**
     * Returns the total it was given, not the rate. When no rule or range matches, a rate of 0 is
     * still written.
     */
    public static double applyJZGRSMZCSFRate(Project project,double total) {
        double rate=calcJZGRSMZCSFRate(project,total);
        applyRateToJZGRSMZCSF(project,rate);
        return total;
    }

    /**
     * 应用费用率
     */
    private static void applyRateToJZGRSMZCSF(Project project, double rate) {
        // Listings that fail canCalcJZGRSMZCSF keep their existing rate.
        List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings)) return;
        for (SpecListing speclisting : speclistings) {
            if (canCalcJZGRSMZCSF(speclisting)) {
                applyRateToJZGRSMZCSF(speclisting, rate);
            }
        }
    }

    /**
     * 应用费用率
     */
    public static void applyRateToJZGRSMZCSF(SpecListing specListing,double rate) {
        // Nothing happens unless "CS" resolves to a StepCost whose tab has a "JZGRSMZCSF" item.
        IScript object = specListing.getObjectByName("CS");
        if (object instanceof StepCost) {
            StepCost stepCost = (StepCost) object;
            CostTab costTab = stepCost.getCostTab();
            if (costTab == null) return;
            int index = costTab.getItemIndexByCode("JZGRSMZCSF");
            if (index < 0) return;
            CalcCostItem cItem = (CalcCostItem) costTab.getItem(index);
            // A rate the user has edited is kept, but the default rate is always updated to the
            // policy value.
            if (!cItem.isRateModified()) {
                cItem.setRate(rate);
            }
            cItem.setDefaultRate(rate);
            // Drops any rate expression registered for the item once the rate has been set
            // directly.
            costTab.removeRateExpr("JZGRSMZCSF");
        }
    }


    /**
     * 计算工人实名制费用费率
     */
    public static double calcJZGRSMZCSFRate(Project project,double total) {
        // The formatted total serves both the range test and substitution into the formula.
        String totalStr = StringUtil.formatDecimalByDef(total);
        Rule rangeRule = PolicyAssistant.getCalcJZGRSMZCSFRule(project);
        if (rangeRule == null) return 0;
        List<Rule> items = rangeRule.getItems();
        for (Rule rule : items) {
            // Each child rule's name is parsed as a Range; the first range containing the total
            // wins, so item order matters.
            Range range = Range.valueOf(rule.getName());
            if (range.contains(totalStr)) {
                String value = rule.getValue();
                // A plain numeric value is rounded and returned as the rate.
                if (NumberUtil.isDouble(value)) return FormatUtil.roundFloatTo(Double.valueOf(value), -3);
                // Otherwise the value is a formula whose "SMZJSF" token is replaced by the total
                // before it is evaluated with no script context.
                value = value.replaceAll(SMZJSF_CODE, totalStr);
                Expression ex = new Expression();
                ex.setExpr(value);
                ex.calc(null);
                double result=ex.getValue();
                // With the "费用计算" mode the formula yields an amount, which is turned into a
                // percentage of the total at 3 decimals with HALF_DOWN, e.g. 1500 × 100 / 1000000
                // = 0.150. A zero total returns 0, avoiding division by zero.
                if(FEE_CALC_TYPE.equals(rangeRule.getRealValue())){
                    if (NumberUtil.doubleIsZero(total)) return 0;
                    BigDecimal a = new BigDecimal(StringUtil.formatDecimalByDef(result));
                    BigDecimal b = new BigDecimal(100);
                    BigDecimal c = new BigDecimal(StringUtil.formatDecimalByDef(total));
                    return a.multiply(b).divide(c, 3, RoundingMode.HALF_DOWN).doubleValue();
                }
                return FormatUtil.roundFloatTo(result,-3);
            }
        }
        // Reached when no range contains the total.
        return 0;
    }

    /**
     * 计算工人实名制费的计算基数
     */
    public static double calcJZGRSMZCSJSTotal(Project project) {
        // Sums only qualifying listings; no listings gives 0.
        List<SpecListing> specListings = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(specListings)) return 0;
        double total = 0;
        for (SpecListing specListing : specListings) {
            if (canCalcJZGRSMZCSF(specListing)) {
                total += calcJZGRSMZCSJSValue(specListing);
            }
        }
        return total;
    }

    /**
     * 计算单个单位工程的计算基数
     */
    private static double calcJZGRSMZCSJSValue(SpecListing specListing) {
        IScript object = specListing.getObjectByName("CS");
        if (object instanceof StepCost) {
            StepCost stepCost = (StepCost) object;
            return getJZGRSMZCSFJSF(stepCost, stepCost.getCostTab());
        }
        return 0;
    }

    /**
     * 获取建筑工人实名制保证措施费计算基数
     */
    private static double getJZGRSMZCSFJSF(IScript script, CostTab costTab) {
        // A listing whose tab or item is missing contributes 0.
        if (costTab == null) return 0;
        CalcCostItem item = costTab.getItemByCode("JZGRSMZCSF");
        if (item == null) return 0;
        Expression expression = new Expression();
        // The item's base expression is evaluated with the step cost as its script context.
        expression.setExpr(item.getBaseExpression());
        expression.calc(script);
        return expression.getValue();
    }

    /**
     * 判断单位工程是否计算建筑工人实名制保证措施费
     */
    public static boolean canCalcJZGRSMZCSF(SpecListing speclisting) {
        // A type in UNITPROJECT_TYPES qualifies directly. A type in UNITPROJECT_NEEDSUB_TYPES also
        // needs a listed sub-type, e.g. "土建" with "桩基础工程" is true, while "土建" with no sub-type is
        // false.
        if (speclisting == null) return false;
        String unitProjectType = getUnitProjectType(speclisting);
        for (String type : UNITPROJECT_TYPES) {
            if (type.equals(unitProjectType)) return true;
        }
        for (String type : UNITPROJECT_NEEDSUB_TYPES) {
            if (type.equals(unitProjectType)) {
                String subType = getUnitSubType(speclisting);
                if (canCalcJZGRSMZCSF(subType)) return true;
            }
        }
        return false;
    }

    /**
     * 根据单位工程获取单位工程类别
     */
    public static String getUnitProjectType(SpecListing specListing) {
        // No condition set gives a null type, which never qualifies.
        CondSet condset = specListing.getCondSet();
        if (condset != null) {
            return condset.getCondValue(UNITPRJ_TYPE_NAME);
        }
        return null;
    }

    /**
     * 判断子类别是否符合要求
     */
    private static boolean canCalcJZGRSMZCSF(String subType) {
        // Requires an exact match against SUB_UNITPROJECT_TYPES.
        if (subType == null) return false;
        for (String subUnitType : SUB_UNITPROJECT_TYPES) {
            if (subUnitType.equals(subType)) return true;
        }
        return false;
    }

    /**
     * 获取单位工程子类别
     */
    private static String getUnitSubType(SpecListing specListing) {
        CondSet condset = specListing.getCondSet();
        if (condset != null) {
            return condset.getCondValue(UNITPRJ_SUB_TYPE_NAME);
        }
        return null;
    }
}
