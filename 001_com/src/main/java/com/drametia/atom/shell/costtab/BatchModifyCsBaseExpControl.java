/*
 * Builds editable rows from the "CS" step-cost tables of spec listings and writes the user's
 * checked rows back onto the "CS" tables of target items. buildDatas collects the spec listings
 * for an owner and either clones the single table or merges several. While doing so it forces the
 * MergeCosttabsum parameter to true, then restores the earlier value. It then resets each flat
 * row's selection, operator and rate. doModifyExp runs doApply inside a progress dialog and hands
 * back its outcome through the static result field. doApply matches rows to table items by code
 * and runs replace, coefficient, clean and contract-copy steps in that fixed order.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.shell.costtab.expr.BatchModifyCsBaseExComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.mole.reportctrl.datasource.help.CostTabMergeUtil;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class BatchModifyCsBaseExpControl {

    protected CostTab		 curCostTab;

    /**
     * The same list instance is cleared and refilled on each buildDatas call, so callers holding
     * an earlier return value see it change.
     */
    protected List<FlatCalcCostItem> datas  = new ArrayList<FlatCalcCostItem>();

    /**
     * Static: written by the dialog runnable and read after dialog.run returns. If run throws
     * before assigning, the value left by the previous call is returned.
     */
    protected static boolean		 result = false;

    /**
     * Returns null when the owner yields no spec listings or the assembled table is null;
     * otherwise returns the flat rows of that table.
     */
    public List<FlatCalcCostItem> buildDatas(CostItem owner) {
        List<SpecListing> allSpecListings = getAllSpecListings(owner);
        if (CollectionUtil.isEmpty(allSpecListings)) return null;
        curCostTab = null;
        datas.clear();
        GlobalParams params = GlobalParams.getParams();
        // The current flag is saved here and put back once assembly is done, so the forced "true"
        // only applies while cloning or merging.
        boolean trueIsMerge = params.getBoolParam("MergeCosttabsum", false);
        params.setProperty("MergeCosttabsum", "true");
        // A single listing takes its own table through cloneCostTab; several listings are merged
        // by CostTabMergeUtil under the CS code.
        if (allSpecListings.size() == 1) {
            curCostTab = CostTabAssembler.cloneCostTab(getCostTab(allSpecListings.get(0)));
        } else {
            curCostTab = CostTabMergeUtil.mergeCostTabs(allSpecListings, getCostTabCode());
        }
        params.setBoolParam("MergeCosttabsum", trueIsMerge);
        if (curCostTab == null) return null;
        // Every flat row starts checked, with operator "*" and rate 1. doCalc skips rows whose
        // rate is still 1, so untouched rows add no multiplier.
        curCostTab.getChildren().stream().forEach(item -> {
            if (item instanceof FlatCalcCostItem) {
                item.setSelected(true);
                item.setTagID("*");
                ((FlatCalcCostItem) item).setRate(1);
                datas.add((FlatCalcCostItem) item);
            }
        });
        return datas;
    }

    private String getCostTabCode() { return "CS"; }

    /**
     * A SpecListing maps to itself, and a project, sub-project or unit project maps to its
     * SpecListing children. Anything else maps to its nearest SpecListing ancestor, or null if
     * there is none.
     */
    public List<SpecListing> getAllSpecListings(CostItem curOwner) {
        if (curOwner instanceof SpecListing) { return CollectionUtil.createList(((SpecListing) curOwner)); }
        if ((curOwner instanceof Project) || (curOwner instanceof SubProject)
                || (curOwner instanceof UnitProject)) {
            return curOwner.getChildrenByClass(SpecListing.class);
        }
        SpecListing specListing = curOwner.getOwnerByClass(SpecListing.class);
        return specListing == null ? null : CollectionUtil.createList(specListing);
    }

    protected CostTab getCostTab(SpecListing spec) {
        StepCost stepCost = (StepCost) spec.getObjectByName(getCostTabCode());
        return stepCost.getCostTab();
    }

    public static boolean doModifyExp(final BatchModifyCsBaseExComposite composite,
            final List<CostItem> targetElements) {
        ProgressDialog dialog = new ProgressDialog(composite.getShell(), "设置基数表达式");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    int size = 0;
                    size += targetElements.size();
                    // Total work equals the number of targets; each target advances the bar by
                    // one.
                    monitor.beginTask("批量设置基数表达式中…", size);
                    IProgressTool progressTool = new JobProgress(monitor);
                    result = doApply(composite, targetElements, progressTool);
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false for no targets, no checked rows, or an exception that stops processing
     * part-way. Otherwise it returns true.
     */
    protected static boolean doApply(BatchModifyCsBaseExComposite composite, List<CostItem> targetElements,
            IProgressTool progressTool) {
        if (CollectionUtil.isEmpty(targetElements)) return false;
        Class[] types = { StepCost.class };
        List<FlatCalcCostItem> items = composite.getCheckedItems();
        if (CollectionUtil.isEmpty(items)) return false;
        // The four flags are read once before the loop and apply the same way to every table.
        boolean bReplace = composite.isbReplace();
        boolean bXs = composite.isbXs();
        boolean bClean = composite.isbClean();
        boolean bUseHt = composite.isbUseHT();
        try {
            for (CostItem element : targetElements) {
                List<BaseItem> stepCosts = new ArrayList<BaseItem>();
                // A UnitProject contributes all its StepCost children, a SpecListing only its "CS"
                // object, and other types nothing. The progress bar still advances for them.
                if (element instanceof UnitProject) {
                    stepCosts = element.getChildItemByClass(types);
                } else if (element instanceof SpecListing) {
                    StepCost stepCostTab = (StepCost) element.getObjectByName("CS");
                    stepCosts.add(stepCostTab);
                }

                if (stepCosts != null && stepCosts.size() > 0) {
                    for (BaseItem baseItem : stepCosts) {
                        StepCost stepcost = (StepCost) baseItem;
                        CostTab costTab = stepcost.getCostTab();
                        // Tables with no rows are passed over without any step running.
                        if (!costTab.hasChildren()) {
                            continue;
                        }
                        // The order matters: clean runs after coefficient and wipes its result,
                        // and contract copy runs last and overrides both with HT_EXPR.
                        if (bReplace) {
                            doReplace(items, costTab);
                        }
                        if (bXs) {
                            doCalc(items, costTab);
                        }
                        if (bClean) {
                            doClean(items, costTab);
                        }
                        if (bUseHt) {
                            doCopy(items, costTab);
                        }

                    }
                }
                progressTool.updateProgress(1);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * 使用合同基数表达式
     */
    private static void doCopy(List<FlatCalcCostItem> items, CostTab costTab) {
        // Each matched item gets the string held under HT_EXPR on that same item, read through
        // PSConstantUtil.
        items.stream().forEach(calcItem -> {
            String code = calcItem.getCode();
            CalcCostItem item = costTab.getItemByCode(code);
            if (item != null) {
                item.setBaseExpression(PSConstantUtil.getStringValue(item, "HT_EXPR"));
            }

        });
    }

    private static void doClean(List<FlatCalcCostItem> items, CostTab costTab) {
        items.stream().forEach(calcItem -> {
            String code = calcItem.getCode();
            CalcCostItem item = costTab.getItemByCode(code);
            if (item != null) {
                // Rows that match nothing by code are left alone; matched items get an empty base
                // expression.
                item.setBaseExpression("");
            }
        });
    }

    /**
     * Only "*" or "/" operators with a rate other than 1 change anything. For example, rate 1.1,
     * operator "*" and expression "A+B" give "(A+B)*1.1".
     */
    private static void doCalc(List<FlatCalcCostItem> items, CostTab costTab) {
        for (FlatCalcCostItem calcItem : items) { // 系数不为1的才去处理
            String code = calcItem.getCode();
            CalcCostItem item = costTab.getItemByCode(code);
            if (item == null) continue;
            double xs = calcItem.getRate();
            String oprStr = calcItem.getTagID();
            String base = calcItem.getRemark();
            if (NumberUtil.sameDouble(xs, 1)) continue;
            if (StringUtil.sameStr(oprStr, "*") || StringUtil.sameStr(oprStr, "/")) { // 运算符
                String baseExpression = item.getBaseExpression();
                // When the remark is 合同费用, the item's HT_TOTAL number is used as the base instead.
                // A total of 5000 with rate 2 gives "(5000.0)*2.0".
                if (StringUtil.sameStr(base, "合同费用")) {
                    baseExpression = String.valueOf(PSConstantUtil.getDoubleValue(item, "HT_TOTAL"));
                }
                if (StringUtil.isEmpty(baseExpression)) continue;
                // A divide with rate 0 is skipped, as is an empty base expression, so the item
                // keeps its old value.
                if (StringUtil.sameStr(oprStr, "/") && NumberUtil.sameDouble(xs, 0)) continue;
                baseExpression = new StringBuilder("(").append(baseExpression).append(")").append(oprStr)
                        .append(String.valueOf(xs)).toString();
                item.setBaseExpression(baseExpression);
            }
        }
    }

    private static void doReplace(List<FlatCalcCostItem> items, CostTab costTab) {
        items.stream().forEach(calcItem -> {
            String code = calcItem.getCode();
            CalcCostItem item = costTab.getItemByCode(code);
            if (item != null) {
                // The row's expression is copied as is, so an empty cell clears the matched item.
                String value = calcItem.getBaseExpression();
                item.setBaseExpression(value);
            }

        });
    }

}
