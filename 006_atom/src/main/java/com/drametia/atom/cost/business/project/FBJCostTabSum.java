/*
 * Builds summary rows for a cost table, either across every SpecListing of a project or for the
 * single listing being printed; the same class acts both as the builder and as each row. A builder
 * is made from a CostItem. genItems() or genPrjItems() copies each listing's FBJCostTab, turns its
 * FBJCalcCostItem children into FBJCostTabSum rows through the shared FBJCostTabSumHanlder, and
 * flattens the resulting tree into the inherited items list. A row copies code, name, rate,
 * totals, base value and K from a calculated item, and addCostTab() folds a second row into it.
 * The base expression getters replace the K and SL tokens with percentages each time they are
 * read.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.util.FBJCostTabSumHanlder;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 分部分项工程量清单计价汇总
 *  支持单位工程和清单的汇总两种
 */
public class FBJCostTabSum extends BaseItem {

    /**
     * Container that genItems() and genPrjItems() start from; genItems() returns early unless its
     * root is a Project.
     */
    private CostItem costItem;

    /**
     * Item being printed, read from PrintCons.costItem at construction; genItems() only uses
     * listing-level output when it is a SpecListing.
     */
    private CostItem currentItem;

    /** 序号  **/
    private String sno;

    /** 清单子目编码 **/
    private String code;

    /** 分部分项名称 **/
    private String name;

    /** 费率 **/
    private double rate;

    /** 合价 **/
    private double total;

    //预算金额
    private double budgetTotal;

    /** 基数表达式 **/
    private String baseExpression;

    //预算表达式
    private String budgetExpr;

    /** K值 **/
    private double K = 0.0D;

    /**
     * Zero means not yet known; getLevel() then derives it from sno.
     */
    private int level;

    /**
     * Boxed, and summed by addCostTab(); it is the divisor when reCalcRate() rebuilds the rate.
     */
    private Double baseExpressionValue;

    /**
     * Default SNO is the format the single-argument FBJCalcCostItem constructor passes to
     * formatExpression, because the field initializer runs before that constructor body.
     */
    private ExpressionFormat.FormatType formatType = ExpressionFormat.FormatType.SNO;

    /**
     * Project SJ value used to replace the SL token; stays null when the owning tab has no Project
     * root, and then SL is shown as written.
     */
    private String sjRate = null;

    public void setFormatType(ExpressionFormat.FormatType formatType) {
        this.formatType = formatType;
    }



    public ExpressionFormat.FormatType getFormatType() {
        return formatType;
    }

    /**
     * Static, so every instance and every builder shares one handler.
     */
    protected static FBJCostTabSumHanlder handler = new FBJCostTabSumHanlder();

    public FBJCostTabSum(CostItem costItem) {
        this.costItem = costItem;
        // Taken once, so later changes to PrintCons.costItem do not reach this instance.
        this.currentItem = (CostItem) PrintCons.costItem;
    }

    public FBJCostTabSum(CostItem costItem, ExpressionFormat.FormatType formatType) {
        this(costItem);
        // A null format falls back to SNO.
        this.formatType = formatType == null ? ExpressionFormat.FormatType.SNO : formatType;
    }


    public FBJCostTabSum(FBJCalcCostItem calcCostItem, ExpressionFormat.FormatType formatType) {

        this.formatType = formatType == null ? ExpressionFormat.FormatType.SNO : formatType;

        this.sno = calcCostItem.getSno();
        this.code = calcCostItem.getCode();
        this.name = calcCostItem.getName();
        // Rate is kept to 3 decimals, the same precision reCalcRate() uses.
        this.rate = FuncMath.roundFloatTo(calcCostItem.getRate(), 3);
        this.total = calcCostItem.getTotal();

        this.budgetTotal = calcCostItem.getBudgetTotal();

        this.baseExpression = ExpressionFormat.formatExpression(calcCostItem,formatType);

        this.budgetExpr = calcCostItem.getBudgetExpression();

        this.level = calcCostItem.getLevel();
        this.baseExpressionValue = calcCostItem.getBase().getValue();

        CostTab costTab = calcCostItem.getOwnerCostTab();
        // K is only taken from an FBJCostTab owner; any other owner leaves K at 0.0.
        if(costTab instanceof FBJCostTab){
            this.K = ((FBJCostTab)costTab).getKValue();
        }

        setSJ(costTab);
    }

   /**
    * Sets sjRate only when the tab has an owner whose root is a Project; otherwise sjRate keeps
    * its previous value.
    */
   public void setSJ(CostTab costTab){

        IBaseItem cOwner = costTab.getOwner();
        if(cOwner != null){
            //根节点为项目时，取项目的 SJ 费率
           IBaseItem root = cOwner.getRoot();

            if(root instanceof Project){

                Project project = (Project)root;
                this.sjRate = project.getSJ();
            }

        }

   }


    /**
     * Formats the expression with the field's default SNO format and reads K and SJ from the
     * owning tab.
     */
    public FBJCostTabSum(FBJCalcCostItem calcCostItem) {
        this.sno = calcCostItem.getSno();
        this.code = calcCostItem.getCode();
        this.name = calcCostItem.getName();
        this.rate = FuncMath.roundFloatTo(calcCostItem.getRate(), 3);
        this.total = calcCostItem.getTotal();

        this.budgetTotal = calcCostItem.getBudgetTotal();

        this.baseExpression = ExpressionFormat.formatExpression(calcCostItem,formatType);

        this.budgetExpr = calcCostItem.getBudgetExpression();

        this.level = calcCostItem.getLevel();
        this.baseExpressionValue = calcCostItem.getBase().getValue();

        CostTab costTab = calcCostItem.getOwnerCostTab();
        if(costTab instanceof FBJCostTab){
            this.K = ((FBJCostTab)costTab).getKValue();
        }

        setSJ(costTab);
    }

    /**
     * K comes from the caller, and setSJ() is not called, so sjRate stays null and SL tokens stay
     * literal in this row's expressions.
     */
    public FBJCostTabSum(FBJCalcCostItem calcCostItem, double K) {
        this.sno = calcCostItem.getSno();
        this.code = calcCostItem.getCode();
        this.name = calcCostItem.getName();
        this.rate = FuncMath.roundFloatTo(calcCostItem.getRate(), 3);
        this.total = calcCostItem.getTotal();

        this.budgetTotal = calcCostItem.getBudgetTotal();

        this.baseExpression = ExpressionFormat.formatExpression(calcCostItem,formatType);

        this.budgetExpr = calcCostItem.getBudgetExpression();

        this.level = calcCostItem.getLevel();
        this.baseExpressionValue = calcCostItem.getBase().getValue();

        this.K = K;
    }

    public void genItems() {
        IBaseItem root = costItem.getRoot();
        if (!(root instanceof Project)){
            return;
        }
        Project project = (Project)root;

        // Per-listing output needs both conditions: the printed item is a SpecListing and the
        // project's print-as-level flag is set. Otherwise the project's listings are merged.
        boolean isNeedSpecLevel = currentItem instanceof SpecListing && project.isPrintAsLevel();
        if(isNeedSpecLevel){

            genSpecItems();

        }else{
            genUnitItems();
        }

        // Both branches leave a tree in items, which is flattened here into print order.
        items = handler.makeTree2Flat(items);
    }

    /**
     * 生成单位子项
     */
    public void genPrjItems() {

        // Only a Project builder produces rows; any other costItem leaves items untouched.
        if (!(costItem instanceof Project)) {
            return;
        }
        Project project = (Project) costItem;
        List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);

        for (SpecListing specListing : specs) {

            FBJCostTab tmpFBJCostTab = specListing.getFbjCostTab();
            if (tmpFBJCostTab == null) continue;

            //合并成单子项统计后的 每子项 的汇总表
            FBJCostTab fbjCostTab = new FBJCostTab();
            // Work is done on a new FBJCostTab filled by assign(), not on the listing's own tab.
            fbjCostTab.assign(tmpFBJCostTab);
            // Unlike genUnitItems(), the copy is given the listing as its owner.
            fbjCostTab.setOwner(specListing);


            if (fbjCostTab.hasChildren()) {



                genUnitItems(fbjCostTab);
            }
        }

        // Flattened once, after every listing has been merged in.
        items = handler.makeTree2Flat(items);

    }


    /**
     * 分部分项清单汇总表
     */
    private void genUnitItems() {

        // Only direct SpecListing children are visited; listings with no FBJCostTab or an empty
        // one add nothing.
        for (BaseItem item : costItem.getChildren()) {

            if (item instanceof SpecListing) {

                SpecListing specListing = (SpecListing) item;
                FBJCostTab tmpFBJCostTab = specListing.getFbjCostTab();

                if (tmpFBJCostTab == null) continue;

                //合并成单子项统计后的 每子项 的汇总表
                FBJCostTab fbjCostTab = new FBJCostTab();
                fbjCostTab.assign(tmpFBJCostTab);

                if (fbjCostTab.hasChildren()) {
                    genUnitItems(fbjCostTab);
                }
            }
        }
    }

    private void genUnitItems(FBJCostTab fbjCostTab) {

        List<BaseItem> baseItems = new ArrayList<BaseItem>();
        for (BaseItem item : fbjCostTab.getChildren()) {
            if (item instanceof FBJCalcCostItem) {
                baseItems.add(item);
            }
        }

        // Only FBJCalcCostItem children are passed on, with this builder as the first argument.
        List<BaseItem> costTabSums = handler.costTab2Tree(this, baseItems);
        // Each call passes the current items, so rows from successive listings build up in one
        // list.
        items = handler.insertCostTabSums(costTabSums, items);
    }


    /**
     * 汇总到子项
     */
    private void genSpecItems() {

        // genItems() only reaches this after checking that currentItem is a SpecListing.
        SpecListing specListing = (SpecListing) currentItem;
        FBJCostTab tmpFBJCostTab = specListing.getFbjCostTab();

        if (tmpFBJCostTab == null) return;

        FBJCostTab fbjCostTab = new FBJCostTab();
        fbjCostTab.assign(tmpFBJCostTab);

        if (fbjCostTab.hasChildren()) {

            for (BaseItem item : fbjCostTab.getChildren()) {
                if (item instanceof FBJCalcCostItem) {
                    // One row per calculated item, with the table's K. No tree is built here;
                    // genItems() flattens afterwards.
                    add(new FBJCostTabSum((FBJCalcCostItem)item, fbjCostTab.getKValue()));
                }
            }


        }
    }


    /**
     * Null input gives null; otherwise the row uses the SNO format and reads K from the item's
     * owning tab.
     */
    public FBJCostTabSum createCostTabSum(FBJCalcCostItem calcCostItem) {

        if (calcCostItem == null) {
            return null;
        }

        return new FBJCostTabSum(calcCostItem);
    }

    /**
     * 判断相等的 FBJCostTabSum 对象
     */
    public boolean isSameCostTabSum(FBJCostTabSum item) {

        // Names and expressions are compared with sameStr. The expression goes through
        // getBaseExpression(), so equal raw expressions with different K or SJ values do not
        // match.
        return isMerge(item) &&
                getCode().equals(item.getCode()) &&
                StringUtil.sameStr(getName(), item.getName()) &&
                StringUtil.sameStr(getBaseExpression(), item.getBaseExpression());
    }
    
    /**
     * Looser than isSameCostTabSum(): only the code is compared, and rate, name and expression are
     * ignored.
     */
    public boolean isSimilarCostTabSum(FBJCostTabSum item){
    	return getCode().equals(item.getCode());
    }
    
    /**
     * When the MergeCosttabsum parameter is on, rates are ignored; otherwise the two rates must
     * match under NumberUtil.sameDouble.
     */
    private boolean isMerge(FBJCostTabSum costTabSum){
    	boolean isMerge = getIsMergeFromParams();
    	if (isMerge){
    		return true;
    	}else{
    		return NumberUtil.sameDouble(getRate(),costTabSum.getRate());
    	}
    }

    /**
     * 从系统参数读取是否合并
     */
    protected boolean getIsMergeFromParams() {
        // An absent parameter reads as false, so rates must match by default.
        return GlobalParams.getParams().getBoolParam("MergeCosttabsum", false);
    }

    /**
     * 合并两个汇总表
     */
    public void addCostTab(FBJCostTabSum costTabSum) {

        if (costTabSum == null) {
            return;
        }

        // Total, budget total and base value are summed, and the rate is left alone while both
        // rates agree.
        setTotal(getTotal() + costTabSum.getTotal());
        setBudgetTotal(getBudgetTotal() + costTabSum.getBudgetTotal());
        setBaseExpressionValue(getBaseExpressionValue() + costTabSum.getBaseExpressionValue());

        // Example: rows at rate 3 (total 30, base 1000) and rate 5 (total 50, base 1000) merge to
        // total 80, base 2000, so reCalcRate() gives 4.0.
        if(Math.abs(this.rate - costTabSum.getRate()) > 0.0000001){

            reCalcRate();

        }
            //当两个子项相等的时候，看子项底下是否还有子项，需要不需要把其的子项插入到统计表中
        	
        if (CollectionUtil.isEmpty(costTabSum.getChildren())) {
            return;
        }

        // Children of the merged row are handed to the handler with the current items, so its
        // sub-rows join this row's list.
        items = handler.insertCostTabSums(costTabSum.getChildren(), items);
    }

    private void reCalcRate() {

        // A zero base value sets the rate to 0 instead of dividing by zero.
        if(NumberUtil.doubleIsZero(baseExpressionValue)){
            this.rate = 0;
        }else{
            this.rate = FuncMath.roundFloatTo((this.total * 100 / baseExpressionValue),3);
        }

    }



    public CostItem getCostItem() {
        return costItem;
    }

    public void setCostItem(CostItem costItem) {
        this.costItem = costItem;
    }

    public CostItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(CostItem currentItem) {
        this.currentItem = currentItem;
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

    public String getBaseExpression() {

        //分解基数表达式，将参数 K、SL 替换为对应的百分比
        if(StringUtil.isStringEmptyOrNull(baseExpression)){
            return baseExpression;
        }

        // Operators are returned as tokens, so they are copied back in place and only operand
        // tokens are checked.
        StringTokenizer tokenizer = new StringTokenizer(baseExpression, "+-*/×÷^(),",true);

        StringBuffer builder = new StringBuffer();

        while (tokenizer.hasMoreElements()) {

            // Trimming removes spaces around operands and turns whitespace-only tokens into empty
            // text, so the output has no spaces.
            String expr = tokenizer.nextToken().trim();

            // K must match exactly, case included.
            if ("K".equals(expr)) {
                builder.append(StringUtil.formatDoubleValue(getK()) + "%");
            } else if(StringUtil.sameStr("SL", expr)){

                // Example: "A+SL" with sjRate "9" gives "A+9%"; with no project SJ it stays
                // "A+SL".
                if(sjRate != null){
                    //替换
                    builder.append(sjRate + "%");

                }else{
                    builder.append(expr);
                }

            } else {
                builder.append(expr);
            }
        }

        return builder.toString();
    }

    /**
     * 显示用基数表达式，费率不为 100 时附加费率
     */
    public String getDispBaseExpression() {

    	//分解基数表达式，将参数 K、SL 替换为对应的百分比
    	if(StringUtil.isStringEmptyOrNull(baseExpression)){
    		return baseExpression;
    	}

    	StringTokenizer tokenizer = new StringTokenizer(baseExpression, "+-*/×÷^(),",true);

    	StringBuffer builder = new StringBuffer();

    	while (tokenizer.hasMoreElements()) {

    		String expr = tokenizer.nextToken().trim();

    		if ("K".equals(expr)) {
    			builder.append(StringUtil.formatDoubleValue(getK()) + "%");
    		} else if(StringUtil.sameStr("SL", expr)){

    			if(sjRate != null){
    				//替换
    				builder.append(sjRate + "%");

    			}else{
    				builder.append(expr);
    			}

    		} else {
    			builder.append(expr);
    		}
    	}

    	// Compared exactly with 100.0. Example: expression "A+B" at rate 50.0 shows "[A+B]*50.0%",
    	// because the double is concatenated as is.
    	if (rate != 100.0){
    		return "[" + builder.toString() + "]*" + rate + "%";
    	}else{
    		return builder.toString();
    	}

    	
    }    
    
    public void setBaseExpression(String baseExpression) {
        this.baseExpression = baseExpression;
    }

    public String getBudgetExpr() {
        return budgetExpr;
    }

    public void setBudgetExpr(String budgetExpr) {
        this.budgetExpr = budgetExpr;
    }

    public double getK() {
        return K;
    }

    public void setK(double k) {
        K = k;
    }

    public int getLevel() {
        // Computed once and cached. Example: sno "1.2.3" gives level 3; an empty or null sno gives
        // 1.
        if (level == 0) {
            if (!StringUtil.isStringEmptyOrNull(sno)) {
                String[] split = sno.split("\\.");
                level = split.length;
            } else {
                level = 1;
            }

        }
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Double getBaseExpressionValue() {
        return baseExpressionValue;
    }

    public void setBaseExpressionValue(Double baseExpressionValue) {
        this.baseExpressionValue = baseExpressionValue;
    }

    public double getBudgetTotal() {
        return budgetTotal;
    }

    public void setBudgetTotal(double budgetTotal) {
        this.budgetTotal = budgetTotal;
    }
}
