/*
 * Builds a summary table of measure fees by walking SpecListing items, getting each one's StepCost
 * tab through the "cs" script name, cloning it and making one row per CalcCostItem. The print path
 * handles a single SpecListing and adds a row for each tab item without merging. The export path
 * merges rows whose code, name and rate match, unless the parameters allow merging whatever the
 * rate. Merged rows add up totals, base values, control totals and audit figures, then derive
 * their rate again from the summed base. The summary node itself builds up the total of every tab
 * it walks. In TB print mode the base comes from the expression's stored value instead of being
 * evaluated against the listing.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class StepCostTabSum extends CostTabSum {

    private double baseValue;

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public StepCostTabSum() {
        super();
    }

    /**
     * @param tabCode
     */
    public StepCostTabSum(CostItem costItem, String tabCode) {
        super(costItem, tabCode);
    }

    private StepCostTabSum(String sno, String code, String name, String unit, double rate, double basevalue, double total, String remark, double ctrlTotal) {
        super(sno, code, name, unit, rate, total, remark, ctrlTotal);
        baseValue = basevalue;
    }

    private StepCostTabSum(CalcCostItem calccostitem, double basevalue) {
        super(calccostitem);
        baseValue = basevalue;
    }

    private StepCostTabSum createStepCostTabItem(CalcCostItem calccostitem, SpecListing speclisting) {
        if (calccostitem != null) {
            Expression baseExpression = calccostitem.getBase();
            if (PrintCons.isTBPrint()) {
                // In TB print mode the base is the expression's stored value; otherwise it is
                // evaluated against the SpecListing. A null item yields a null row.
                return new StepCostTabSum(calccostitem, baseExpression.getValue());
            } else {
                double value = baseExpression.calc(speclisting);
                return new StepCostTabSum(calccostitem, value);
            }
        }
        return null;
    }

    private void addStepCostTab(CalcCostItem calccostitem, SpecListing speclisting) {
        if (calccostitem != null) {
            Expression baseExpression = calccostitem.getBase();
            double value = PrintCons.isTBPrint() ? baseExpression.getValue() : baseExpression.calc(speclisting);
            // Adds the item's total, base value and control total into this merged row.
            setTotal(getTotal() + calccostitem.getTotal());
            setBaseValue(getBaseValue() + value);
            setCtrlTotal(getCtrlTotal() + calccostitem.getCtrlTotal());
            IAudit audit = calccostitem.getAudit();
            if (audit != null && audit instanceof NormalCalcCostItemAudit) {
                setAuditTotal(getAuditTotal() + ((NormalCalcCostItemAudit) audit).getAuditTotal());
                setAuditTotalDiff(getAuditTotalDiff() + ((NormalCalcCostItemAudit) audit).getTotalDiff(calccostitem));
            } else {
                // Without a NormalCalcCostItemAudit, the item's full total is added to the diff.
                // For example, a row with diff 0 that takes in an unaudited item of total 40 ends
                // with diff 40.
                setAuditTotalDiff(getAuditTotalDiff() + calccostitem.getTotal());
            }
        }
        // The rate is derived again from the summed total and base only when the item's rate
        // differs from this row's by more than 1e-7.
        if (Math.abs(rate - calccostitem.getRate()) > 0.0000001) {
            reCalcRate();
        }
        addRemark(calccostitem);
    }

    private void addRemark(CalcCostItem calccostitem) {
        String itemRemark = calccostitem.getRemark();
        // Empty remarks are ignored, and others are trimmed. A new remark is appended after a
        // space unless it already occurs as a substring: "A" then "B" gives "A B", and adding "A"
        // again changes nothing.
        if (StringUtil.isStringEmptyOrNull(itemRemark)) {
            return;
        }
        itemRemark = itemRemark.trim();
        if (StringUtil.isStringEmptyOrNull(remark)) {
            remark = itemRemark;
            return;
        }
        if (remark.contains(itemRemark)) {
            return;
        }
        remark = new StringBuilder().append(remark).append(" ").append(itemRemark).toString();
    }

    @Override
    public void sumCalcInPrintReport() {
        // A single SpecListing set in PrintCons.costItem gets one row per tab item with no
        // merging. Otherwise the export path runs when this summary's costItem has children.
        if (PrintCons.costItem instanceof SpecListing) {
            SpecListing specListing = (SpecListing) PrintCons.costItem;
            StepCost stepcost = (StepCost) specListing.getObjectByName("cs");
            CostTab tempTab = stepcost.getCostTab();
            CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
            // A cloned tab without children ends the call before its total is added.
            if (costTab.hasChildren()) {
                // 总合计
                setTotal(getTotal() + costTab.getTotal());
            } else {
                return;
            }
            CalcCostItem tempItem;
            for (int j = 0; j < costTab.getChildren().size(); j++) {
                // 生成项信息
                tempItem = (CalcCostItem) costTab.getItem(j);
                add(createStepCostTabItem(tempItem, specListing));
            }
        } else if (costItem != null) {
            if (costItem.hasChildren()) {
                this.sumCalcInExportXml();
            }
        } else {
            return;
        }
    }

    @Override
    public void sumCalcInExportXml() {
        // 获取表格数据源
        List<BaseItem> children = costItem == null ? null : costItem.getChildren();
        // Does nothing without a costItem or without children. Each child must be a SpecListing,
        // or the cast throws.
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        // 遍历数据源
        for (BaseItem baseItem : children) { // 分项工程清单
            SpecListing speclisting = (SpecListing) baseItem;
            StepCost stepcost = (StepCost) speclisting.getObjectByName("cs");
            CostTab tempTab = stepcost.getCostTab();
            boolean exist;
            CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
            if (!costTab.hasChildren()) {
                continue;
            }
            // 总合计
            setTotal(getTotal() + costTab.getTotal());

            CalcCostItem tempItem;
            for (int j = 0; j < costTab.getChildren().size(); j++) {
                // 生成项信息
                tempItem = (CalcCostItem) costTab.getItem(j);
                // Rows are read from the clone, while control totals are copied from the original
                // tab's item at the same index through assignCtrlTotal.
                CalcCostItem calcCostItem = (CalcCostItem) tempTab.getItem(j);
                assignCtrlTotal(calcCostItem, tempItem);
                exist = false;
                // 判断措施项目是否存在
                if (items != null) {
                    for (int k = 0; k < items.size(); k++) {
                        StepCostTabSum costTabSum = (StepCostTabSum) items.get(k);
                        // 措施项存在则累加
                        if (tempItem.getCode() != null && costTabSum.isSameCostTabSum(tempItem)) {
                            exist = true;
                            costTabSum.addStepCostTab(tempItem, speclisting);
                            break;
                        }
                    }
                }
                // 增加一条新记录
                if (!exist) {
                    // New rows go through insert with the position argument -10.
                    insert(-10, createStepCostTabItem(tempItem, speclisting));
                }
            }
        }
    }

    @Override
    public boolean isSameCostTabSum(CalcCostItem item) {
        // The rate check runs first. A null own code counts as "", while the item's code is
        // compared as it is, so a null item code never matches. Names treat null as "" on both
        // sides.
        if (!isMerge(item.getRate())) {
            return false;
        }
        if (!((getCode() != null) ? getCode() : "").equals(item.getCode())) {
            return false;
        }

        if (!((getName() != null) ? getName() : "").equals((item.getName() != null) ? item.getName() : "")) {
            return false;
        }
        return true;
    }

    @Override
    protected void reCalcRate() {
        // Rate is a percentage of the base, rounded to 3 places, e.g. total 150 over base 6000
        // gives 2.5. A zero base gives 0 instead of dividing by zero.
        if (NumberUtil.doubleIsZero(baseValue)) {
            rate = 0D;
        } else {
            rate = FuncMath.roundFloatTo(total * 100.0 / baseValue, 3);
        }
    }

    private boolean isMerge(double value) {
        // When the parameters enable merging, rows merge whatever their rates; otherwise the rates
        // must be equal by NumberUtil.sameDouble.
        boolean isMerge = getIsMergeFromParams();
        if (isMerge) {
            return true;
        }
        return NumberUtil.sameDouble(getRate(), value);
    }
}
