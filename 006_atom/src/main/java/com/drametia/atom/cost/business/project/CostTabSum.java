/*
 * Builds summary rows for a fee table by taking the table named by tabCode from each child of a
 * cost item, or from the one listing being printed, cloning it, and turning its rows into a tree
 * of CostTabSum nodes kept in the inherited items list. Most summing paths run in the same order:
 * clone the table, copy control totals from the original rows onto the clones, build a tree with
 * handler.costTab2Tree, pass it to insertCostTabSums with the rows gathered so far, and flatten
 * the result with makeTree2Flat. Print-time sums use the item captured from PrintCons.costItem and
 * its root Project, then drop OTHBHDB rows and rewrite base expressions to show row numbers. The
 * MergeCosttabsum global parameter, read by isMerge, decides whether rows with different rates
 * still count as the same row; the no-argument sumCalcInExportXml turns it off while it runs and
 * restores it afterwards.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IFlatTree;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.CostTabSumHanlder;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 费用表汇总
 */
public class CostTabSum extends BaseItem implements IFlatTree {
    protected String sno;
    protected String code;
    protected String name;
    protected String unit;
    protected double rate;
    protected double total;
    /**
     * Name passed to getObjectByName on each child listing to find the fee table to summarise;
     * "QT" also switches on the QTFY total folding in setTotalWhenIsQT.
     */
    protected String tabCode;
    /**
     * Node whose children are walked by the summing methods: they are cast to SpecListing in the
     * table paths, and to UnitProject or SubProject in the sumToSubProject paths.
     */
    protected CostItem costItem;
    protected String remark;
    protected double ctrlTotal;
    protected double auditTotal;    // 审核总价
    protected double auditTotalDiff;    // 审核差价
    private String baseExpression;  //计算基数表达式，用于缓存
    private String formatTypeBaseExpression;//显示在界面上的表达式
    private String auditBaseExpression;  //计算基数审核表达式，用于缓存
    private String formatTypeAuditBaseExpression;//显示在界面上的审核表达式
    /**
     * Nullable cached base value; addCostTab and mergeSameCodeItems treat null as 0 when adding,
     * and reCalcRate divides by it.
     */
    private Double baseExpressionValue; //计算基数值，用于缓存避免每次都计算
    private boolean isWithoutFX = false;   //汇总时是否不加分项明细
    private boolean isSpeclisting;  //是否是单位工程和分项一级
    /**
     * Captured only by the two constructors that take a CostItem; every print-time and thin sum
     * dereferences it and its root, so it must be set before those calls.
     */
    private BaseItem printConsCostItem;
    private double jlTotal; //人工汇总费
    private double ylTotal; //材料汇总费
    private double blTotal; //安装部件汇总费
    private double dlTotal; //台班汇总费
    /**
     * Receives the ID path of every spec listing that fed this row, through setCostTabSumsIdPath,
     * and grows by concatenation when rows are merged in addCostTab.
     */
    private List<String> fromIDPath = new ArrayList<String>();//合并取值时索引id
    /**
     * Set in addByTempCostTab when this row's code is one of the codes referenced by the table's
     * sum row expression.
     */
    private boolean calSum = false;  //是否是用于计算金额的总计行标记
    /**
     * Each instance has its own handler; all tree building, inserting and flattening of items goes
     * through it.
     */
    protected CostTabSumHanlder handler = new CostTabSumHanlder();
    /**
     * Zero means "not known yet", which makes getLevel derive the value from sno.
     */
    private int level;

    public boolean isSpeclisting() {
        return isSpeclisting;
    }

    public void setIsSpeclisting(boolean isSpeclisting) {
        this.isSpeclisting = isSpeclisting;
    }

    public String getSno() {
        return sno;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    @Override
    public String getRemark() {
        return this.remark;
    }

    public String getRemarkWithoutAuthor() {
        return CostItemUtil.getRemark(this);
    }

    @Override
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getCtrlTotal() {
        return ctrlTotal;
    }

    public void setCtrlTotal(double ctrlTotal) {
        this.ctrlTotal = ctrlTotal;
    }

    public boolean isWithoutFX() {
        return isWithoutFX;
    }

    public void setWithoutFX(boolean isWithoutFX) {
        this.isWithoutFX = isWithoutFX;
    }

    /**
     * The static PrintCons.costItem is read once here, so a later change to PrintCons does not
     * reach an instance that already exists.
     */
    public CostTabSum(CostItem costItem, String tabCode) {
        this.costItem = costItem;
        this.tabCode = tabCode;
        this.printConsCostItem = (BaseItem) PrintCons.costItem;
    }

    public CostTabSum(CostItem costItem, String tabCode, boolean isWithoutFX) {
        this.costItem = costItem;
        this.tabCode = tabCode;
        this.isWithoutFX = isWithoutFX;
        this.printConsCostItem = (BaseItem) PrintCons.costItem;
    }

    public double getAuditTotal() {
        return auditTotal;
    }

    public void setAuditTotal(double auditTotal) {
        this.auditTotal = auditTotal;
    }

    public double getAuditTotalDiff() {
        return auditTotalDiff;
    }

    public void setAuditTotalDiff(double auditTotalDiff) {
        this.auditTotalDiff = auditTotalDiff;
    }

    public String getBaseExpression() {
        return this.baseExpression;
    }

    public void setBaseExpression(String baseExpression) {
        this.baseExpression = baseExpression;
    }

    public String getAuditBaseExpression() {
        return this.auditBaseExpression;
    }

    public void setAuditBaseExpression(String auditBaseExpression) {
        this.auditBaseExpression = auditBaseExpression;
    }

    public Double getBaseExpressionValue() {
        return baseExpressionValue;
    }

    public void setBaseExpressionValue(Double baseExpressionValue) {
        this.baseExpressionValue = baseExpressionValue;
    }

    public String getFormatTypeBaseExpression() {
        return formatTypeBaseExpression;
    }

    public void setFormatTypeBaseExpression(String formatTypeBaseExpression) {
        this.formatTypeBaseExpression = formatTypeBaseExpression;
    }

    public String getFormatTypeAuditBaseExpression() {
        return formatTypeAuditBaseExpression;
    }

    public void setFormatTypeAuditBaseExpression(
            String formatTypeAuditBaseExpression) {
        this.formatTypeAuditBaseExpression = formatTypeAuditBaseExpression;
    }

    public CostTabSum() {

    }

    protected CostTabSum(String sno, String code, String name, String unit, double rate, double total,
                         String remark, double ctrlTotal) {
        this.sno = sno;
        this.code = code;
        this.name = name;
        this.unit = unit;
        this.rate = rate;
        this.total = total;
        this.remark = remark;
        this.ctrlTotal = ctrlTotal;
    }

    /**
     * Total comes from the listing's FXHJ value and stays 0 when that value is null. Audit figures
     * come only from an "FX" object that is a GrpListing: with a BaseAudit they come from the
     * audit, otherwise the audit total is 0 and the whole group total counts as the difference.
     */
    public CostTabSum(SpecListing speclisting, String sno) {
        this.sno = sno;
        this.name = speclisting.getName();

        Double tempTotal = speclisting.getValueByName("FXHJ");
        if (tempTotal != null) {
            total = tempTotal;
        }

        IScript sc = speclisting.getObjectByName("FX");
        if (sc instanceof GrpListing) {
            GrpListing grp = (GrpListing) sc;
            IAudit audit = grp.getAudit();
            if (audit instanceof BaseAudit) {
                this.auditTotal = ((BaseAudit) audit).getAuditTotal();
                this.auditTotalDiff = ((BaseAudit) audit).getTotalDiff(grp);
            } else {
                this.auditTotal = 0;
                this.auditTotalDiff = grp.getTotal();
            }
        }
    }

    /**
     * Copies display and money fields from a calculated row and caches its base value. For flat
     * rows it also caches the raw and formatted base expressions, and the audit expression when
     * the audit is a NormalCalcCostItemAudit. NormalCalcCostItemAudit is checked before BaseAudit.
     * With neither, the audit total is 0 and the difference is the full total: a row totalling
     * 1200 with no audit gives auditTotal 0 and auditTotalDiff 1200.
     */
    public CostTabSum(CalcCostItem calcCostItem) {
        this.sno = calcCostItem.getSno();
        this.code = calcCostItem.getCode();
        this.name = calcCostItem.getName();
        this.unit = calcCostItem.getUnits();
        this.rate = calcCostItem.getRate();
        this.total = calcCostItem.getTotal();

        this.remark = calcCostItem.getRemark();
        this.ctrlTotal = calcCostItem.getCtrlTotal();
        this.fromIDPath = new ArrayList<>();
        this.baseExpressionValue = calcCostItem.getBase().getValue();
        this.extendProps = calcCostItem.getExtendProps();
        if (calcCostItem.getWorkContent() != null) {
            this.setWorkContent(calcCostItem.getWorkContent());
        }
        if (calcCostItem instanceof FlatCalcCostItem) {
            this.level = ((FlatCalcCostItem) calcCostItem).getLevel();
        }
        if (calcCostItem instanceof FlatCalcCostItem) {
            FlatCalcCostItem item = (FlatCalcCostItem) calcCostItem;
            baseExpression = item.getBaseExpression();
            formatTypeBaseExpression = ExpressionFormat.formatExpression(item, ExprFormatTypeCtrl.getInstance().getType());
            IAudit audit = item.getAudit();
            if (audit != null && audit instanceof NormalCalcCostItemAudit) {
                auditBaseExpression = ((NormalCalcCostItemAudit) audit).getAuditBaseExpr();
                // The audit expression is formatted against the row's owner, which the cast
                // requires to be a FlatCostTab.
                formatTypeAuditBaseExpression = ExpressionFormat.formatExpression((FlatCostTab) item.getOwner(), auditBaseExpression, ExprFormatTypeCtrl.getInstance().getType());
            } else {
                // Without a NormalCalcCostItemAudit the audit expression is set to a blank string
                // rather than left null, but its formatted form keeps its old value.
                auditBaseExpression = "";
            }
        }
        IAudit audit = calcCostItem.getAudit();
        if (audit instanceof NormalCalcCostItemAudit) {
            this.auditTotal = ((NormalCalcCostItemAudit) audit).getAuditTotal();
            this.auditTotalDiff = ((NormalCalcCostItemAudit) audit).getTotalDiff(calcCostItem);
        } else if (audit instanceof BaseAudit) {
            this.auditTotal = ((BaseAudit) audit).getAuditTotal();
            this.auditTotalDiff = ((BaseAudit) audit).getTotalDiff(calcCostItem);
        } else {
            this.auditTotal = 0;
            this.auditTotalDiff = calcCostItem.getTotal();
        }
    }

    //赋值控制投资
    protected void assignCtrlTotal(CalcCostItem source, CalcCostItem target) {
        target.setCtrlTotal(source.getCtrlTotal());
    }

    /**
     * Returns null for null input, and callers add that result straight into the tree. For flat
     * rows the level is copied again after construction.
     */
    public CostTabSum createCostTabItem(CalcCostItem calcCostItem) {
        if (calcCostItem != null) {
            CostTabSum costTabSum = new CostTabSum(calcCostItem);
            if (calcCostItem instanceof FlatCalcCostItem) {
                costTabSum.setLevel(((FlatCalcCostItem) calcCostItem).getLevel());
            }
            return costTabSum;
        }
        return null;
    }

    /**
     * Adds the other row's total, control total, base value (null counts as 0) and both audit
     * figures into this row, and appends its ID paths when both lists exist. The rate is
     * recomputed only when the two rates differ by more than 1e-7. Example: this row has total 100
     * and base 1000 at 10%, the other has total 25 and base 500 at 5%; the sums are 125 and 1500,
     * so the rate becomes 8.333. Children of the other row then go through the handler and replace
     * this.items.
     */
    public void addCostTab(CostTabSum costTabSum) {
        if (costTabSum != null) {
            setTotal(getTotal() + costTabSum.getTotal());
            setCtrlTotal(getCtrlTotal() + costTabSum.getCtrlTotal());
            setBaseExpressionValue((this.getBaseExpressionValue() == null ? 0 : getBaseExpressionValue()) + (costTabSum.getBaseExpressionValue() == null ? 0 : costTabSum.getBaseExpressionValue()));
            setAuditTotal(getAuditTotal() + costTabSum.getAuditTotal());
            setAuditTotalDiff(getAuditTotalDiff() + costTabSum.getAuditTotalDiff());
            if (this.fromIDPath != null && costTabSum.fromIDPath != null) {
                this.fromIDPath.addAll(costTabSum.fromIDPath);
            }
        }
        if (costTabSum == null) {
            return;
        }
        // Equal rates skip recomputation because the summed total over the summed base then gives
        // the same rate again, e.g. 100/1000 plus 50/500 is still 10%.
        if (Math.abs(this.rate - costTabSum.getRate()) > 0.0000001) {
            reCalcRate();
        }
        if (CollectionUtil.isEmpty(costTabSum.getChildren())) {
            return;
        }
        this.items = handler.insertCostTabSums(costTabSum.getChildren(), this.items);
    }

    /**
     * Rate is a percentage of the base rounded to 3 decimals: total 125 on base 1500 gives 8.333.
     * A zero base gives rate 0 instead of dividing.
     */
    protected void reCalcRate() {
        if (NumberUtil.doubleIsZero(this.baseExpressionValue)) {
            this.rate = 0;
        } else {
            this.rate = FuncMath.roundFloatTo(this.total * 100 / this.baseExpressionValue, 3);
        }
    }

    public void sumCalcInPrintReport() {
        sumCalcInPrintReport(false, false);
    }

    /**
     * Sums only the printed listing when it is a SpecListing and the project prints by level;
     * otherwise it sums every child listing of costItem. OTHBHDB rows are removed before the
     * expressions are rewritten, so getIndexStr finds no row for a removed code and that code
     * stays in the text.
     */
    public void sumCalcInPrintReport(boolean isCalcSpeclisting, boolean printTotal) {

        Project project = (Project) printConsCostItem.getRoot();
        boolean isUnitCost = project.isUnitCost();
        if (printConsCostItem instanceof SpecListing && project.isPrintAsLevel()) {
            sumCalcSpecAsLevel(isCalcSpeclisting, isUnitCost, printTotal);
        } else {
            sumCalc(isCalcSpeclisting, isUnitCost, printTotal);
        }
        removeOTBHDBItem();

        // 翻译基数表达式中的序号
        for (BaseItem item : getChildren()) {
            CostTabSum costTabSum = (CostTabSum) item;
            List<String> needCodes = new ArrayList<String>();
            // The SNO format type returns the expression as a format string and fills needCodes,
            // in order, with the codes it references; the arguments built from them are then
            // substituted positionally by String.format.
            String genFormatExpressionStr = ExpressionFormat.genFormatExpressionStr(costTabSum.getBaseExpression(), needCodes, ExpressionFormat.FormatType.SNO);
            List<Object> genArgs = genArgs(needCodes);
            // When the expression references no codes, the stored base expression is left as it
            // is.
            if (!CollectionUtil.isEmpty(genArgs)) {
                costTabSum.setBaseExpression(String.format(genFormatExpressionStr, genArgs.toArray(new Object[genArgs.size()])));
            }
        }
    }

    /**
     * 不区分层级汇总
     */
    public void sumNoLevelCalcInPrintReport(boolean isCalcSpeclisting, boolean printTotal) {
        // Unlike sumCalcInPrintReport, this always takes the all-listings path, even when the
        // project prints by level.
        Project project = (Project) printConsCostItem.getRoot();
        boolean isUnitCost = project.isUnitCost();
        sumCalc(isCalcSpeclisting, isUnitCost, printTotal);
        removeOTBHDBItem();

        // 翻译基数表达式中的序号
        for (BaseItem item : getChildren()) {
            CostTabSum costTabSum = (CostTabSum) item;
            List<String> needCodes = new ArrayList<String>();
            String genFormatExpressionStr = ExpressionFormat.genFormatExpressionStr(costTabSum.getBaseExpression(), needCodes, ExpressionFormat.FormatType.SNO);
            List<Object> genArgs = genArgs(needCodes);
            if (!CollectionUtil.isEmpty(genArgs)) {
                costTabSum.setBaseExpression(String.format(genFormatExpressionStr, genArgs.toArray(new Object[genArgs.size()])));
            }
        }
    }

    /**
     * Builds one argument per code, in the order the codes were collected, so each placeholder
     * gets the row number of its own code.
     */
    private List<Object> genArgs(List<String> codes) {
        List<Object> result = new ArrayList<Object>();
        for (String code : codes) {
            result.add(getIndexStr(code));
        }
        return result;
    }

    /**
     * Searches only the direct children; the first child with an equal code supplies its sno. An
     * unmatched code is returned unchanged, so the expression shows the code itself. Example: a
     * child with code "B" and sno "3" turns a reference to B into "3".
     */
    private String getIndexStr(String code) {
        for (int i = 0; i < this.getChildren().size(); i++) {
            BaseItem item = this.getChildren().get(i);
            CostTabSum costTabSum = (CostTabSum) item;
            if (code.equals(costTabSum.getCode())) {
                return costTabSum.getSno();
            }
        }
        return code;
    }

    /**
     * Uses the iterator's remove so rows can be dropped while the list is walked; children that
     * are not CostTabSum are always kept, and only the direct children are checked.
     */
    private void removeOTBHDBItem() {
        List<BaseItem> children = this.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }

        for (Iterator<BaseItem> iterator = children.iterator(); iterator.hasNext(); ) {
            BaseItem baseItem = iterator.next();
            if (!(baseItem instanceof CostTabSum) || !"OTHBHDB".equals(((CostTabSum) baseItem).getCode())) {
                continue;
            }

            iterator.remove();
        }
    }

    /**
     * The parameter is forced to "false" for the export sum, and the finally block puts the old
     * value back even if summing throws. Example: a stored true becomes "false" during the call
     * and "true" again afterwards.
     */
    public void sumCalcInExportXml() {
        boolean trueIsMerge = initIsMergeInExportXml();
        try {
            sumCalcInExportXml(false);
        } finally {
            GlobalParams params = GlobalParams.getParams();
            params.setProperty("MergeCosttabsum",
                    String.valueOf(trueIsMerge));
        }
    }


    //判断是否是相同的汇总项目
    public boolean same(CostTabSum sum) {
        // Two rows are the same here when both their code and their name match through
        // StringUtil.sameStr.
        if (StringUtil.sameStr(this.getCode(), sum.getCode()) && StringUtil.sameStr(this.name, sum.getName())) {
            return true;
        }
        return false;
    }

    /**
     * 合并各分项的费用表
     */
    public void mergeCostTabs() {
        // For every child listing, a StepCost found under tabCode is replaced by its own cost
        // table before the cast to CostTab. Rows that the table marks as total items are added
        // onto this row's total without resetting it first, so each call adds to what earlier
        // calls left. Each listing's rows are merged with the RATE_AND_EXP strategy, and the
        // result is flattened and sorted once at the end.
        if (this.costItem == null || !this.costItem.hasChildren()) {
            return;
        }
        CostTab costTab, tempTab;
        CalcCostItem tempItem;
        Object script;
        SpecListing specListing;
        for (BaseItem child : costItem.getChildren()) {
            specListing = (SpecListing) child;
            script = specListing.getObjectByName(this.tabCode);
            if (script instanceof StepCost) {
                script = ((StepCost) script).getCostTab();
            }
            tempTab = (CostTab) script;
            costTab = CostTabAssembler.cloneCostTab(tempTab);
            if (!costTab.hasChildren()) {
                continue;
            }
            List<BaseItem> tempItems = new ArrayList<BaseItem>();
            for (int j = 0; j < costTab.getChildren().size(); j++) {
                tempItem = genCalcCostItem(costTab, tempTab, j);
                if (tempItem != null) {
                    tempItems.add(tempItem);
                    if (costTab.isTotalItem(tempItem)) {
                        this.setTotal(this.getTotal() + tempItem.getTotal());
                    }
                }
            }
            List<BaseItem> costTabSums = handler.costTab2Tree(tempItems);
            this.items = handler.insertCostTabSums(costTabSums, this.items, MergeStategy.RATE_AND_EXP);
        }
        //转成平面节点
        this.items = handler.makeTree2Flat(this.items);
        ReportFilterUtil.sortItems(this.items);
    }

    /**
     * 导出xml汇总
     */
    public void sumCalcInExportXml(boolean isCalcSpeclisting) {
        List<BaseItem> costTabSums;
        CostTab costTab, tempTab;
        SpecListing specListing;
        CalcCostItem tempItem;
        if (costItem != null && costItem.hasChildren()) {
            for (int i = 0; i < costItem.getChildren().size(); i++) {
                specListing = (SpecListing) costItem.getItem(i);
                tempTab = (CostTab) specListing.getObjectByName(this.tabCode);
                costTab = CostTabAssembler.cloneCostTab(tempTab);
                if (costTab.hasChildren()) {
                    List<BaseItem> tempItems = new ArrayList<BaseItem>();
                    for (int j = 0; j < costTab.getChildren().size(); j++) {
                        tempItem = this.genCalcCostItem(costTab, tempTab, j);
                        if (tempItem != null) {
                            if (!setTotalWhenIsQT(tempItem)) {
                                tempItems.add(tempItem);
                            }
                        }
                    }
                    costTabSums = handler.costTab2Tree(tempItems);
                    this.items = handler.insertCostTabSums(costTabSums, this.items);
                }
            }
        }
        //转成平面节点
        this.items = handler.makeTree2Flat(this.items);
        this.items = ReportFilterUtil.genItemsInExportXml(this.items);
        ReportFilterUtil.sortItems(this.items);
    }

    /**
     * Reads only the printed listing and adds rows directly with add, one after another, with no
     * merging or flattening. A row without a code is skipped. ZJHZ is skipped unless printTotal is
     * set. QTFY rows of a QT table go into the total instead. When isCalcSpeclisting is set, an
     * FXHJ row (any case) is followed by the flat FX detail rows.
     */
    private void sumCalcSpecAsLevel(boolean isCalcSpeclisting, boolean isUnitCost, boolean printTotal) {
        SpecListing specListing = (SpecListing) printConsCostItem;
        CostTab tempTab = (CostTab) specListing.getObjectByName(this.tabCode);
        CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
        if (costTab.hasChildren()) {
            CalcCostItem tempItem;
            for (BaseItem baseItem : costTab.getChildren()) {
                tempItem = (CalcCostItem) baseItem;
                if (tempItem.getCode() == null) {
                    continue;
                }

                List<FlatCalcCostItem> specListingItem = null;

                // The FX detail rows are built before the ZJHZ and QT checks, but they are added
                // only after their FXHJ row has been added.
                if (isCalcSpeclisting && tempItem.getCode().equalsIgnoreCase("FXHJ")) {
                    specListingItem = handler.createFlatCalcCostItem(specListing, "FX", tempItem, isUnitCost);
                }

                if (tempItem.getCode().equals("ZJHZ") && !printTotal) {//费用表合计行不取合计
                    continue;
                }

                if (setTotalWhenIsQT(tempItem)) {
                    continue;
                }
                this.add(createCostTabItem(tempItem));
                if (CollectionUtil.isEmpty(specListingItem)) {
                    continue;
                }
                for (FlatCalcCostItem flatCalcCostItem : specListingItem) {
                    this.add(createCostTabItem(flatCalcCostItem));
                }
            }
        }
    }


    /**
     * Chooses between the single printed listing and all child listings on the same rule as
     * sumCalcInPrintReport, but builds the thin layout with step costs placed under the CSHJ row.
     */
    public void sumCalcWithThin() {
        Project project = (Project) printConsCostItem.getRoot();
        boolean isUnitCost = project.isUnitCost();
        if (printConsCostItem instanceof SpecListing && project.isPrintAsLevel()) {
            sumCalcThinSpecAsLevel(isUnitCost);
        } else {
            genCostTabSumWithThin(isUnitCost);
        }
    }

    /**
     * Step cost rows are gathered even when the cloned table has no rows, but addStepCostTabSum
     * attaches them only if a CSHJ row already exists among the items.
     */
    private void sumCalcThinSpecAsLevel(boolean isUnitCost) {
        SpecListing specListing = (SpecListing) printConsCostItem;
        CostTab tempTab = (CostTab) specListing.getObjectByName(this.tabCode);
        CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
        if (costTab.hasChildren()) {
            addByTempCostTabWithThin(tempTab, costTab, specListing, isUnitCost);
        }
        List<FlatCalcCostItem> stepCostItems = new ArrayList<FlatCalcCostItem>();
        collectStepCostItems(specListing, stepCostItems, isUnitCost);
        addStepCostTabSum(stepCostItems);
        this.items = handler.makeTree2Flat(this.items);
    }

    /**
     * 费用表计算
     */
    public CalcCostItem genCalcCostItem(CostTab costTab, CostTab tempTab, int j) {
        CalcCostItem tempItem = (CalcCostItem) (costTab.getItem(j));
        this.assignCtrlTotal((CalcCostItem) tempTab.getItem(j),
                tempItem);
        return tempItem;
    }



    //当表为QT时，它的合计行就是每一个计算行之和
    public boolean setTotalWhenIsQT(CalcCostItem tempItem) {
        if (StringUtil.sameStr(tempItem.getCode(), "QTFY") && StringUtil.sameStr(this.tabCode, "QT")) {
            this.setTotal(tempItem.getTotal() + this.getTotal());
            return true;
        }
        return false;
    }


    //判断是否是相同的汇总项目
    public boolean isSameCostTabSum(CalcCostItem item) {
        String name1 = this.getName() != null ? this.getName() : "";
        String name2 = item.getName() != null ? item.getName() : "";
        if (this.getCode().equals(item.getCode()) && name1.equals(name2)) {
            return true;
        }
        return false;
    }

    public boolean isSameCostTabSum(CostTabSum item) {
        String name1 = this.getName() != null ? this.getName() : "";
        String name2 = item.getName() != null ? item.getName() : "";
        // Besides code and name, isMerge must allow it: either the global merge flag is on or the
        // two rates are equal.
        if (isMerge(item) && this.getCode().equals(item.getCode()) && name1.equals(name2)) {
            return true;
        }
        return false;
    }

    /**
     * Matches on code alone and ignores name and rate.
     */
    public boolean isSimilarCostTabSum(CostTabSum item) {
        if (this.getCode().equals(item.getCode())) {
            return true;
        }
        return false;
    }

    /**
     * Children with no table under tabCode are skipped. The listing is passed on only when
     * isCalcSpeclisting is set, and that is the only way FX detail rows get added. The tree is
     * flattened once after all children are processed.
     */
    private void sumCalc(boolean isCalcSpeclisting, boolean isUnitCost, boolean printTotal) {

        if (this.costItem != null && this.costItem.hasChildren()) {
            for (int i = 0; i < this.costItem.getChildren().size(); i++) {
                SpecListing specListing = (SpecListing) (this.costItem.getItem(i));
                CostTab tempTab = (CostTab) specListing.getObjectByName(this.tabCode);
                if(tempTab != null){
                    CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
                    if (costTab.hasChildren()) {

                        if (isCalcSpeclisting) {
                            this.addByTempCostTab(tempTab, costTab, specListing, isUnitCost, printTotal);
                        } else {
                            this.addByTempCostTab(tempTab, costTab, null, isUnitCost, printTotal);
                        }

                    }
                }
            }
        }
        //转成平面节点
        this.items = handler.makeTree2Flat(this.items);
    }

    /**
     * 简化汇总
     */
    private void genCostTabSumWithThin(boolean isUnitCost) {
        CostTab costTab;
        SpecListing specListing;
        CostTab tempTab;
        List<FlatCalcCostItem> stepCostItems = new ArrayList<FlatCalcCostItem>();
        if (costItem != null && costItem.hasChildren()) {
            for (int i = 0; i < costItem.getChildren().size(); i++) {
                specListing = (SpecListing) costItem.getItem(i);
                tempTab = (CostTab) specListing.getObjectByName(this.tabCode);
                costTab = CostTabAssembler.cloneCostTab(tempTab);
                if (costTab.hasChildren()) {
                    addByTempCostTabWithThin(tempTab, costTab, specListing, isUnitCost);
                    collectStepCostItems(specListing, stepCostItems, isUnitCost);
                }
            }
            addStepCostTabSum(stepCostItems);
        }
        this.items = handler.makeTree2Flat(this.items);
    }

    /**
     * Asks the handler for the listing's "CS" rows and adds them to the shared list in order; an
     * empty or null result adds nothing.
     */
    private void collectStepCostItems(SpecListing specListing,
                                      List<FlatCalcCostItem> stepCostItems, boolean isUnitCost) {
        List<FlatCalcCostItem> flatCostItems = handler.createFlatCalcCostItem(specListing, "CS", null, isUnitCost);
        if (!CollectionUtil.isEmpty(flatCostItems)) {
            stepCostItems.addAll(flatCostItems);
        }
    }

    /**
     * Only the first top-level CSHJ row is used, and it is cleared before the step rows are added.
     * Rows from a StepCostTabSum over costItem are numbered after the parent's current child
     * count: with parent sno "4" and two step rows already added as "4.1" and "4.2", the next is
     * "4.3". Each is a new CostTabSum that takes its fields through assign, with its base value
     * from getBaseValue and its level one below the parent.
     */
    private void addStepCostTabSum(List<FlatCalcCostItem> stepCostItems) {
        CostTabSum parentCostTabSum = null;
        for (BaseItem baseItem : this.items) {
            if (!(baseItem instanceof CostTabSum)) {
                continue;
            }
            CostTabSum costTabSum = (CostTabSum) baseItem;
            if ("CSHJ".equals(costTabSum.getCode())) {
                parentCostTabSum = costTabSum;
                parentCostTabSum.clear();
                break;
            }
        }
        if (parentCostTabSum == null) {
            return;
        }
        addStepCostItems(parentCostTabSum, stepCostItems);
        StepCostTabSum tempStepCostTabSum = new StepCostTabSum(costItem, "CS");
        tempStepCostTabSum.sumCalcInPrintReport();
        List<BaseItem> children = tempStepCostTabSum.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        int index = (parentCostTabSum.hasChildren() ? parentCostTabSum.getChildren().size() : 0) + 1;
        int childLevel = parentCostTabSum.getLevel() + 1;
        String parentSno = parentCostTabSum.getSno() + ".";

        for (BaseItem baseItem : children) {
            StepCostTabSum subCostTabSum = (StepCostTabSum) baseItem;
            CostTabSum temp = new CostTabSum();
            temp.assign(subCostTabSum);
            temp.setBaseExpressionValue(subCostTabSum.getBaseValue());
            temp.setSno(parentSno + (index++));
            temp.setLevel(childLevel);
            parentCostTabSum.add(temp);
        }

    }

    /**
     * Changes the sno and level of the given flat rows in place before wrapping them, numbering
     * from 1 under the parent's sno, e.g. "4.1", "4.2".
     */
    private void addStepCostItems(CostTabSum parentCostTabSum, List<FlatCalcCostItem> stepCostItems) {
        int index = 1;
        String parentSno = parentCostTabSum.getSno() + ".";
        int childLevel = parentCostTabSum.getLevel() + 1;
        for (FlatCalcCostItem item : stepCostItems) {
            item.setSno(parentSno + (index++));
            item.setLevel(childLevel);
            parentCostTabSum.add(createCostTabItem(item));
        }
    }

    /**
     * A missing code is treated as blank. With a listing, FXHJ and FXHJQY rows (any case) are
     * followed by their FX detail rows. A GFHJ row is followed by the children of a GFCostTabSum
     * over the same listing, each set one level below the GFHJ row, which must be a
     * FlatCalcCostItem for the cast. The whole list is then made into a tree and merged into the
     * items.
     */
    private void addByTempCostTabWithThin(CostTab tempTab, CostTab costTab, SpecListing specListing, boolean isUnitCost) {
        CalcCostItem tempItem;
        List<BaseItem> items = new ArrayList<BaseItem>();
        for (int j = 0; j < costTab.getChildren().size(); j++) {
            tempItem = this.genCalcCostItem(costTab, tempTab, j);

            List<FlatCalcCostItem> specListingItem = null;
            GFCostTabSum gfCosttabsum = null;

            String itemCode = tempItem.getCode();
            if (itemCode == null) {
                itemCode = "";
            }

            if (specListing != null && (StringUtil.sameStrIgnoreCase(itemCode, "FXHJ") || StringUtil.sameStrIgnoreCase(itemCode, "FXHJQY"))) {
                specListingItem = handler.createFlatCalcCostItem(specListing, "FX", tempItem, isUnitCost);
            }
            if (itemCode.equalsIgnoreCase("GFHJ")) {
                gfCosttabsum = new GFCostTabSum(specListing, "GF");
                gfCosttabsum.sumCalcSpecListing();
            }

            items.add(tempItem);
            if (!CollectionUtil.isEmpty(specListingItem)) {
                for (FlatCalcCostItem flatCalcCostItem : specListingItem) {
                    items.add(flatCalcCostItem);
                }
            }
            if (gfCosttabsum != null && gfCosttabsum.hasChildren()) {

                for (BaseItem baseItem : gfCosttabsum.getChildren()) {
                    GFCostTabSum costTabSum = (GFCostTabSum) baseItem;
                    costTabSum.setLevel(((FlatCalcCostItem) tempItem).getLevel() + 1);
                    items.add(costTabSum);
                }
            }
        }
        List<BaseItem> costTabSums = handler.costTab2Tree(items);
        this.items = handler.insertCostTabSums(costTabSums, this.items);
    }

    /**
     * 取合计值用的费用项
     */
    private List<String> getSumItemCodes(CostTab costTab) {
        List<String> calcItemCodes = new ArrayList<String>();
        String sumCode = costTab.getSumCode();
        if (StringUtil.isStringEmptyOrNull(sumCode)) {
            return calcItemCodes;
        }

        int sumIndex = costTab.getItemIndexByCode(sumCode);
        if (sumIndex < 0) {
            return calcItemCodes;
        }

        FlatCalcCostItem item = (FlatCalcCostItem) costTab.getItem(sumIndex);
        ExpressionFormat.FormatType.SNO.parseArgs(item.getBaseExpression(), calcItemCodes, new StringBuilder());
        return calcItemCodes;
    }

    /**
     * Unless printTotal is set, canAddToCostTabSums drops ZJHZ rows and folds QTFY rows of a QT
     * table into the total; with printTotal set, neither happens. With a listing, FXHJ and FXHJQY
     * rows are followed by FX detail rows and the merged rows record the listing's ID path. After
     * merging, every top-level row is flagged by whether its code is among this table's sum codes,
     * so rows merged from earlier listings are flagged again each time.
     */
    private void addByTempCostTab(CostTab tempTab, CostTab costTab, SpecListing specListing, boolean isUnitCost, boolean printTotal) {
        List<BaseItem> costTabSums;
        CalcCostItem tempItem;
        List<BaseItem> costTabItems = new ArrayList<BaseItem>();
        List<String> sumItemCodes = getSumItemCodes(costTab);
        for (int j = 0; j < costTab.getChildren().size(); j++) {
            tempItem = this.genCalcCostItem(costTab, tempTab, j);
            if (tempItem == null) {
                continue;
            }

            if (!printTotal && !canAddToCostTabSums(tempItem)) {
                continue;
            }

            List<FlatCalcCostItem> specListingItem = null;
            if (specListing != null && ("FXHJ".equalsIgnoreCase(tempItem.getCode()) || "FXHJQY".equalsIgnoreCase(tempItem.getCode()))) {
                specListingItem = handler.createFlatCalcCostItem(specListing, "FX", tempItem, isUnitCost);
                if (!CollectionUtil.isEmpty(specListingItem)) {
                    //如果是分项取范围的话,取的是清单里面ZHDJQY的值
                    if (tempItem.getCode().equalsIgnoreCase("FXHJQY")) {
                        // For a unit-cost project, the i-th level-0 item under FX supplies the
                        // ZHDJQY value for the i-th detail row, matched by position only.
                        // Otherwise only the first detail row takes the listing's own ZHDJQY
                        // value. A null value leaves that row's total unchanged.
                        if (isUnitCost) {
                            List<CostItem> capItems = CalcUtil.getItems((CostItem) specListing.getObjectByName("FX"), 0);
                            for (int i = 0; i < capItems.size(); i++) {
                                Double qyTotal = capItems.get(i).getValueByName("ZHDJQY");
                                if (qyTotal != null) {
                                    specListingItem.get(i).setTotal(qyTotal);
                                }
                            }
                        } else {
                            Double qyTotal = specListing.getValueByName("ZHDJQY");
                            if (qyTotal != null) {
                                specListingItem.get(0).setTotal(qyTotal);
                            }
                        }
                    }
                }
            }

            costTabItems.add(tempItem);
            if (!CollectionUtil.isEmpty(specListingItem)) {
                for (FlatCalcCostItem flatCalcCostItem : specListingItem) {
                    costTabItems.add(flatCalcCostItem);
                }
            }
        }

        costTabSums = handler.costTab2Tree(costTabItems);
        if (specListing != null) {
            setCostTabSumsIdPath(costTabSums, specListing.getIDPath());
        }
        this.items = handler.insertCostTabSums(costTabSums, this.items);
        //设置汇总标记
        for (BaseItem baseItem : this.items) {
            // Every item is cast to CostTabSum here, so all items must be CostTabSum when this
            // runs.
            CostTabSum sumItem = (CostTabSum) baseItem;
            sumItem.setCalSum(sumItemCodes.contains(sumItem.getCode()));
        }
    }

    /**
     * Walks the whole subtree recursively and adds the same ID path to each CostTabSum node; other
     * node types are skipped along with their children.
     */
    private void setCostTabSumsIdPath(List<BaseItem> costTabSums, String idPath) {
        if (CollectionUtil.isEmpty(costTabSums)) {
            return;
        }

        for (BaseItem baseItem : costTabSums) {
            if (!(baseItem instanceof CostTabSum)) {
                continue;
            }
            CostTabSum costTabSum = (CostTabSum) baseItem;
            costTabSum.fromIDPath.add(idPath);

            setCostTabSumsIdPath(costTabSum.getChildren(), idPath);
        }
    }

    /**
     * 是否可以加入到汇总中
     */
    private boolean canAddToCostTabSums(CalcCostItem tempItem) {

        if (tempItem == null) {
            return false;
        }

        if ("ZJHZ".equals(tempItem.getCode())) {//费用表合计行不取合计
            return false;
        }

        if (setTotalWhenIsQT(tempItem)) {
            return false;
        }

        return true;
    }

    /**
     * 把单位工程或子项费用汇总到费用汇总表中
     */
    public void sumToSubProjectForZJHZ04DB() {
        if (costItem == null || !costItem.hasChildren()) {
            return;
        }
        List<BaseItem> baseItems = null;
        for (BaseItem baseItem : this.costItem.getChildren()) {
            baseItems = null;
            if (this.costItem instanceof SubProject) {
                UnitProject unitProject = (UnitProject) baseItem;
                baseItems = unitProject.getUnitCostTabSumTabbyCode(this.tabCode, true);
            } else if (this.costItem instanceof Project) {
                SubProject subProject = (SubProject) baseItem;
                baseItems = subProject.getUnitCostTabSumTabbyCode(this.tabCode);

            }
            if (baseItems == null || baseItems.isEmpty()) {
                continue;
            }
            baseItems = handler.costTab2Tree(baseItems);
            this.items = handler.insertCostTabSums(baseItems, this.items);
        }
        //转成平面节点
        this.items = handler.makeTree2Flat(this.items);
    }

    /**
     * 把单位工程或子项费用汇总到现费用汇总表中
     */
    public void sumToSubProject() {
        if (this.costItem == null || !this.costItem.hasChildren()) {
            return;
        }
        List<BaseItem> list;
        for (int i = 0; i < this.costItem.getChildren().size(); i++) {
            list = new ArrayList<BaseItem>();
            if (this.costItem instanceof SubProject) {
                UnitProject unitProject = (UnitProject) this.costItem.getItem(i);
                List<BaseItem> baseItems = unitProject.getUnitCostTabSumTabbyCode(this.tabCode, true);
                if (baseItems != null) {
                    list.addAll(baseItems);
                }
            } else if (this.costItem instanceof Project) {
                SubProject subProject = (SubProject) this.costItem.getItem(i);
                List<BaseItem> baseItems = subProject.getUnitCostTabSumTabbyCode(this.tabCode);
                if (baseItems != null) {
                    list.addAll(baseItems);
                }
            }
            list = handler.costTab2Tree(list);

            this.items = handler.insertCostTabSums(list, this.items);
        }
        //转成平面节点
        this.items = handler.makeTree2Flat(this.items);
    }

    @Override
    public CostTabSum clone() throws CloneNotSupportedException {
        CostTabSum costTabSum = (CostTabSum) super.clone();
        costTabSum.sno = this.sno;
        costTabSum.code = this.code;
        costTabSum.name = this.name;
        costTabSum.unit = this.unit;
        costTabSum.rate = this.rate;
        costTabSum.total = this.total;
        costTabSum.remark = this.remark;
        costTabSum.ctrlTotal = this.ctrlTotal;
        return costTabSum;
    }

    /**
     * Copies only sno, code, name, unit, rate, total, remark and control total; level, base value,
     * audit figures, children and ID paths stay as they were on this row.
     */
    public void assign(CostTabSum src) {
        this.sno = src.sno;
        this.code = src.code;
        this.name = src.name;
        this.unit = src.unit;
        this.rate = src.rate;
        this.total = src.total;
        this.remark = src.remark;
        this.ctrlTotal = src.ctrlTotal;
    }

    @Override
    public int getLevel() {
        if (this.level == 0) {

            if (!StringUtil.isStringEmptyOrNull(sno)) {
                String[] split = this.sno.split("\\.");
                this.level = split.length;
            } else {
                this.level = 1;
            }
        }
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * With the global merge flag on, any two rows may merge; otherwise their rates must match
     * according to NumberUtil.sameDouble.
     */
    protected boolean isMerge(CostTabSum costTabSum) {
        boolean isMerge = getIsMergeFromParams();
        if (isMerge) {
            return true;
        }

        return NumberUtil.sameDouble(getRate(), costTabSum.getRate());
    }

    /**
     * 是否进行合并
     */
    protected boolean getIsMergeFromParams() {
        return GlobalParams.getParams().getBoolParam(
                "MergeCosttabsum", false);
    }


    /**
     * 初始化设置是否合并，并返回合并前的值
     */
    protected boolean initIsMergeInExportXml() {
        GlobalParams params = GlobalParams.getParams();
        boolean trueIsMerge = params.getBoolParam(
                "MergeCosttabsum", false);
        //导出xml时设置成不需要合并
        params.setProperty("MergeCosttabsum", "false");
        return trueIsMerge;
    }

    public void setItems(List<BaseItem> items) {
        this.items = items;
    }

    /**
     * Works like mergeCostTabs, but merges each listing's rows through insertXmlCostTabSums, which
     * is given cmpName.
     */
    public void mergeXmlCostTabs(boolean cmpName) {
        if (this.costItem == null || !this.costItem.hasChildren()) {
            return;
        }
        CostTab costTab, tempTab;
        CalcCostItem tempItem;
        Object script;
        SpecListing specListing;
        for (BaseItem child : costItem.getChildren()) {
            specListing = (SpecListing) child;
            script = specListing.getObjectByName(this.tabCode);
            if (script instanceof StepCost) {
                script = ((StepCost) script).getCostTab();
            }
            tempTab = (CostTab) script;
            costTab = CostTabAssembler.cloneCostTab(tempTab);
            if (!costTab.hasChildren()) {
                continue;
            }
            List<BaseItem> tempItems = new ArrayList<BaseItem>();
            for (int j = 0; j < costTab.getChildren().size(); j++) {
                tempItem = genCalcCostItem(costTab, tempTab, j);
                if (tempItem != null) {
                    tempItems.add(tempItem);
                    if (costTab.isTotalItem(tempItem)) {
                        this.setTotal(this.getTotal() + tempItem.getTotal());
                    }
                }
            }
            List<BaseItem> costTabSums = handler.costTab2Tree(tempItems);
            this.items = handler.insertXmlCostTabSums(costTabSums, this.items, cmpName);
        }
        //转成平面节点
        this.items = handler.makeTree2Flat(this.items);
        ReportFilterUtil.sortItems(this.items);
    }

    /**
     * Returns null unless the printed item is a SpecListing. Otherwise it looks the name up in a
     * fresh clone of that listing's table and wraps a matching calculated row in a new CostTabSum,
     * so each call builds a new object from copied data.
     */
    public CostTabSum getObjectByName(String name) {
        CostTabSum ret = null;
        if (!(printConsCostItem instanceof SpecListing)) {
            return ret;
        }
        SpecListing specListing = (SpecListing) printConsCostItem;
        CostTab tempTab = (CostTab) specListing.getObjectByName(this.tabCode);
        CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
        IScript script = costTab.getObjectByName(name);
        if (script instanceof CalcCostItem) {
            ret = new CostTabSum((CalcCostItem) script);
        }
        return ret;
    }

    /**
     * Returns null, not an empty list, when there are no children; rows whose code starts with
     * JL_, YL_, BL_ or DL_ are left out and the order of the others is kept.
     */
    public List<BaseItem> getChildrenExcludeFLBF() {
        if (!hasChildren()) {
            return null;
        }

        List<BaseItem> children = new ArrayList<BaseItem>();
        for (BaseItem item : items) {
            CostTabSum cTabSum = (CostTabSum) item;
            String code = StringUtil.getStringWhetherNull(cTabSum.getCode());
            if (code.startsWith("JL_") || code.startsWith("YL_") || code.startsWith("BL_") || code.startsWith("DL_")) {
                continue;
            }
            children.add(item);
        }
        return children;
    }

    public double getJlTotal() {
        return jlTotal;
    }

    public void setJlTotal(double jlTotal) {
        this.jlTotal = jlTotal;
    }

    public double getYlTotal() {
        return ylTotal;
    }

    public void setYlTotal(double ylTotal) {
        this.ylTotal = ylTotal;
    }

    public double getBlTotal() {
        return blTotal;
    }

    public void setBlTotal(double blTotal) {
        this.blTotal = blTotal;
    }

    public double getDlTotal() {
        return dlTotal;
    }

    public void setDlTotal(double dlTotal) {
        this.dlTotal = dlTotal;
    }

    public List<String> getFromIDPath() {
        return fromIDPath;
    }

    public boolean isCalSum() {
        return calSum;
    }

    public void setCalSum(boolean calSum) {
        this.calSum = calSum;
    }

    //将子节点中code相同的合为一项
    public void mergeByCode() {
        if (!hasChildren()) {
            return;
        }
        //按code对子节点归类
        Map<String, List<CostTabSum>> mapCostItem = new LinkedHashMap<String, List<CostTabSum>>();
        for (BaseItem item : items) {
            CostTabSum costItem = (CostTabSum) item;
            String code = costItem.getCode();
            if (mapCostItem.containsKey(code)) {
                List<CostTabSum> ctItems = mapCostItem.get(code);
                if (ctItems == null) {
                    ctItems = new ArrayList<CostTabSum>();
                    mapCostItem.put(code, ctItems);
                }
                ctItems.add(costItem);
            } else {
                List<CostTabSum> ctItems = new ArrayList<CostTabSum>();
                mapCostItem.put(code, ctItems);
                ctItems.add(costItem);
            }
        }
        this.mergeSameCodeItems(mapCostItem);
    }

    /**
     * For each code with more than one row, the first row gets the summed total and summed base
     * value (null counts as 0), and its rate is recomputed to 2 decimals; the other rows are
     * removed from items. Example: totals 30 and 20 on bases 400 and 100 give total 50, base 500,
     * rate 10.0. Control totals and audit figures are not summed, and a zero summed base gives
     * rate 0.
     */
    private void mergeSameCodeItems(Map<String, List<CostTabSum>> mapCostItem) {
        double total = 0;
        double jsjc = 0;
        double fl = 0;
        Set<String> codes = mapCostItem.keySet();
        List<CostTabSum> sameCodeCostItems;
        //将code相同的子节点合并
        for (String code : codes) {
            sameCodeCostItems = mapCostItem.get(code);
            if (CollectionUtil.isEmpty(sameCodeCostItems)) {
                continue;
            }
            if (sameCodeCostItems.size() == 1) {
                continue;
            }
            total = 0;
            jsjc = 0;
            for (CostTabSum costItem : sameCodeCostItems) {
                total += costItem.getTotal();
                jsjc += costItem.getBaseExpressionValue() != null ? costItem.getBaseExpressionValue() : 0;
            }
            CostTabSum newCostItem = sameCodeCostItems.get(0);
            newCostItem.setTotal(total);
            newCostItem.setBaseExpressionValue(jsjc);
            fl = 0;
            if (jsjc != 0) {
                fl = FuncMath.roundFloatTo(total * 100 / jsjc, 2);
            }
            newCostItem.setRate(fl);
            for (CostTabSum costTabSum : sameCodeCostItems) {
                if (costTabSum == newCostItem) {
                    continue;
                }
                items.remove(costTabSum);
            }
        }
    }

    /**
     * These accessors store their values in the extend properties under the keys "GZNR", "xmtz"
     * and "jsgz", which the CalcCostItem constructor copies over together with extendProps.
     */
    public String getWorkContent() {
        return this.getExtendPropValue("GZNR");
    }

    public void setWorkContent(String workContent) {
        setExtendPropValue("GZNR", workContent);
    }

    public String getXMTZ() {
        return this.getExtendPropValue("xmtz");
    }

    public void setXMTZ(String value) {
        this.setExtendPropValue("xmtz", value);
    }

    public String getJSGZ() {
        return this.getExtendPropValue("jsgz");
    }

    public void setJSGZ(String jsgz) {
        setExtendPropValue("jsgz", jsgz);
    }

}
