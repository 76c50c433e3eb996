/*
 * A pricing item that turns its child Content items, and optionally its own cost table, into a
 * unit price, then multiplies that price by the quantity to get a total. beforeCalc empties
 * priceValueSet; calcing calculates the non-percentage contents first and the percentage contents
 * after them. afterCalc sums the children and the cost table into priceValueSet, sets the price
 * according to calcType, and stores the rounded price × quantity as the total. Changes to the
 * quantity, price, calc type or cost table send an upward notification, and notifications that do
 * not come from the independent cost table are passed down to it.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.calc.AbstractSummary;
import com.drametia.atom.core.calc.CostItemSummaryAdapter;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * 组价项。<br>
 */
public class ComponentQuota extends CostItem implements ICostTabPrecisionCtrl
{
    // 组价项单位
    private String calcUnit;

    // 工程量
    private double qty;

    // 单价
    private double price;

    // 计算方式
    private CalcType calcType = CalcType.TOTAL_PRICE;

    // 独立费用表
    private CostTab costTab;

    // 单价汇总值集
    private ValueSet priceValueSet;

    /**
     * 是否能设置计算方式。
     */
    private boolean canSetCalcType = true;
    
    /**
     * 工程量表达式
     */
    private String qtyExp;

    /**
     * priceValueSet starts out non-null, and beforeCalc and getValueByName use it without a null
     * check.
     */
    public ComponentQuota()
    {
        this.priceValueSet = new ValueSet();
    }

    public String getCalcUnit()
    {
        return this.calcUnit;
    }

    public void setCalcUnit(String calcUnit)
    {
        this.calcUnit = calcUnit;
    }

    public double getQty()
    {
        return this.qty;
    }
    
    /**
     * The related project can be null; the precision lookups below then keep their defaults.
     */
    private Project getProject()
    {
        return ComponentQuotaCostTabService.getRelatedProject(this);
    }
    
    /**
     * Builds the expression from qty on first read, rounded to the project's Quota.Qty precision
     * or to 6 places without a project, and caches it until setQtyExp or assign replaces it.
     */
    public String getQtyExprStr()
    {
        if (this.qtyExp == null)
        {
            int qtyDec = 6;
            Project project = this.getProject();
            if (project != null)
            {
                qtyDec = project.getProjectParam().getPrecision("Quota.Qty");
            }
            this.qtyExp = FormatUtil.roundDecimal(qty, qtyDec);
        }
        return this.qtyExp;
    }

    /**
     * The expression is stored as given; qty becomes its value from CalcObj, rounded by
     * FuncMath.roundFloatTo to the Quota.Qty precision (the default is -6 when there is no
     * project), and an upward notification then triggers recalculation.
     */
    public void setQtyExp(String val)
    {
        if (StringUtil.isStringEmptyOrNull(val))
        {
            qty = 0;
        }
        this.qtyExp = val;
        double temp = CalcObj.getCalcObjInstance().calc(val, null);
        int qtyDec = -6;
        Project project = this.getProject();
        if (project != null)
        {
            qtyDec = project.getProjectParam().getPrecision("Quota.Qty");
        }
        qty = FuncMath.roundFloatTo(temp, qtyDec);
        this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    public double getPrice()
    {
        return this.price;
    }

    public void setPrice(double price)
    {
        this.price = price;
        this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    public CalcType getCalcType()
    {
        return this.calcType;
    }

    public void setCalcType(CalcType calcType)
    {
        // Only CONSULTED_PRICE and TOTAL_PRICE are accepted; any other value, or the value already
        // set, returns without a notification.
        if (calcType != CalcType.CONSULTED_PRICE && calcType != CalcType.TOTAL_PRICE)
        {
            return;
        }
        if (calcType == this.calcType)
        {
            return;
        }
        this.calcType = calcType;
        this.calcNotify(this, IMessage.MsgType.UPMSG_TYPE);
    }

    public CostTab getIndependCostTab()
    {
        return this.costTab;
    }
    
    /**
     * Defers to ComponentQuotaCostTabService, whereas getIndependCostTab returns only the table
     * set on this item, which is null when none is set.
     */
    public CostTab getCostTab()
    {
        return ComponentQuotaCostTabService.decideCostTab(this);
    }

    public void setCostTab(CostTab costTab)
    {
        // The old table is detached so it no longer points to this item; the new table becomes
        // owned and gets both an upward and a downward notification.
        if (this.costTab != null)
        {
            this.costTab.setOwner(null);
        }
        this.costTab = costTab;
        if (this.costTab != null)
        {
            this.costTab.setOwner(this);
            this.costTab.calcNotify(this.costTab, IMessage.MsgType.UPMSG_TYPE);
            this.costTab.calcNotify(this.costTab, IMessage.MsgType.DOWNMSG_TYPE);
        }
    }
    
    /**
     * True exactly when no independent cost table is set on this item.
     */
    public boolean isTemplateTab()
    {
        if (this.costTab == null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public ValueSet getPriceValueSet()
    {
        return this.priceValueSet;
    }

    public void setPriceValueSet(ValueSet priceValueSet)
    {
        this.priceValueSet = priceValueSet;
    }

    public boolean isCanSetCalcType()
    {
        return this.canSetCalcType;
    }

    public void setCanSetCalcType(boolean canSetCalcType)
    {
        this.canSetCalcType = canSetCalcType;
    }

    /**
     * The costTabCode argument is replaced by ZHDJ. With no cost item code the key is FY.ZHDJ.
     * Otherwise the cached key for the upper-cased code is used if it is known; if not,
     * "<code>.ZHDJ" is tried, then FY.ZHDJ (or HJ.ZHDJ for sum codes), and the result is cached.
     * Example: code "rgf" with no cache and no "rgf.ZHDJ" key resolves to FY.ZHDJ, which is cached
     * under "RGF".
     */
    @Override
    public int getCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode, boolean isSumCode)
    {
        // 独立工程部分的费用表代号默认是ZHDJ
        costTabCode = "ZHDJ";
        
        // 如果没有项目参数，则返回-2，表示不处理精度
        if (projParam == null)
        {
            return -2;
        }

        String key = null;
        
        // 费用代码为空，则取默认的费用精度
        if (StringUtil.isStringEmptyOrNull(costItemCode))
        {
            key = String.format("FY.%s", costTabCode.toUpperCase());
        }
        else
        {
            // 先尝试取快速缓存的key
            key = projParam.getQuotaCostTabTotalPreKey(false, costItemCode.toUpperCase());
            // This branch also runs on the first lookup, before anything is cached for this code.
            if (!projParam.hasPrecisionKey(key))
            {
                String precision = getPrecisionName(costItemCode, isSumCode);
                key = String.format(precision, costTabCode);
                if (!projParam.hasPrecisionKey(key))
                {
                    // 该费用代码不存在，则尝试默认值
                    precision = getPrecisionName("", isSumCode);
                    key = String.format(precision, costTabCode.toUpperCase());
                }
                // 存入快速缓存
                projParam.setQuotaCostTabTotalPreKey(false, costItemCode.toUpperCase(), key);
            }
        }
        
        // 获取最终精度
        return projParam.getPrecision(key);
    }
    
    /**
     * Returns a pattern with one %s for the table code: "<code>.%s" when a code is given,
     * otherwise HJ.%s for sum codes or FY.%s.
     */
    private String getPrecisionName(String costItemCode, boolean isSumCode)
    {
        if (StringUtil.isStringEmptyOrNull(costItemCode))
        {
            return isSumCode ? "HJ.%s" : "FY.%s";
        }
        else
        {
            return costItemCode + ".%s";
        }
    }

    /**
     * Unlike the total precision, this uses the given table code upper-cased and no cache; for
     * example, code "RGF" with table "abc" looks up "RGF.ABC". Returns -2 without project
     * parameters.
     */
    @Override
    public int getAuditCostTabTotalPrecision(IProjectParam projParam, String costTabCode, String costItemCode, boolean isSumCode)
    {
        String precision = getPrecisionName(costItemCode, isSumCode);
        return projParam != null ? projParam.getAuditPrecision(String.format(precision, costTabCode.toUpperCase())) : -2;
    }

    /**
     * Copies the independent table and makes the copy its owner, gives the copy a fresh empty
     * priceValueSet, and builds a new items list that holds clones of only the Content children,
     * each owned by the copy; children of any other kind are not carried over.
     */
    @Override
    public ComponentQuota clone() throws CloneNotSupportedException
    {
        ComponentQuota componentQuota = (ComponentQuota)super.clone();

        if (this.costTab != null)
        {
            componentQuota.costTab = this.costTab.clone();
            componentQuota.costTab.setOwner(componentQuota);
        }

        componentQuota.priceValueSet = new ValueSet();

        if (this.items == null)
        {
            return componentQuota;
        }

        componentQuota.items = new ArrayList<>();
        if (this.items.isEmpty())
        {
            return componentQuota;
        }

        for (BaseItem bItem : this.items)
        {
            if (bItem instanceof Content)
            {
                Content newCont = (Content)bItem.clone();
                componentQuota.items.add(newCont);
                newCont.setOwner(componentQuota);
            }
        }

        return componentQuota;
    }

    /**
     * Always passes this item upward rather than src; the downward message to the cost table is
     * skipped when the table itself sent the message, so the two do not notify each other in a
     * loop.
     */
    @Override
    public void calcNotify(Object src, IMessage.MsgType msg)
    {
        // 上报传递
        super.calcNotify(this, msg);

        // 消息不是来自独立费用表时，再下发通知到该费用表
        if (src != this.costTab && this.costTab != null)
        {
            this.costTab.calcNotify(this, IMessage.MsgType.DOWNMSG_TYPE);
        }
    }

    /**
     * Sums in the same way as a Quota, using the summary registered for Quota.class, and uses the
     * CostItem default when none is registered.
     */
    @Override
    public void addToSummary(IValueSet valueSet, IProjectParam projectParam)
    {
        // 按定额的汇总方式计算
        AbstractSummary summary = CostItemSummaryAdapter.getInstance().getCostItemSummary(Quota.class);
        if (summary != null)
        {
            summary.addToSummary(this, valueSet, projectParam);
        }
        else
        {
            // 无汇总则调用默认方法
            super.addToSummary(valueSet, projectParam);
        }
    }
    
    
    @Override
    protected void beforeCalc(IProjectParam projParam)
    {
        // The set is cleared before each run so values from the previous run are not added again
        // in afterCalc.
        super.beforeCalc(projParam);
        this.priceValueSet.clear();
    }

    @Override
    protected int calcing(IProjectParam projParam)
    {
        int result = 0;
        try
        {
            if (!this.hasChildren())
            {
                return result;
            }

            // 百分比内容最后计算
            List<Content> percentContList = new ArrayList<Content>();
            // Children that are not Content are skipped; within each loop, a content returning a
            // non-zero result stops that loop.
            for (BaseItem item : this.getChildren())
            {
                if (!(item instanceof Content))
                {
                    continue;
                }

                Content content = (Content)item;
                if (content.isPercentContent())
                {
                    percentContList.add(content);
                    continue;
                }
                result = content.calc(projParam);
                if (result != 0)
                {
                    break;
                }
            }
            
            if (percentContList.size() > 0)
            {
                for (Content cont : percentContList)
                {
                    result = cont.calc(projParam);
                    if (result != 0)
                    {
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            // An exception during content calculation yields a result of 0.
            result = 0;
        }

        return result;
    }

    @Override
    protected int afterCalc(IProjectParam projParam)
    {
        int result = 0;
        int priceDec = -2;
        priceDec = projParam.getPrecision("Quota.Price");
        try
        {
            // Children are summed into priceValueSet first, so their YZC* values are present when
            // the cost table and getTotalPrice read them.
            this.sumChildren(projParam);
            CostTab costTab = this.getCostTabForCalcing();
            // CONSULTED_PRICE keeps the price already set and only adds the cost-table values;
            // TOTAL_PRICE replaces the price with the computed total.
            if (CalcType.CONSULTED_PRICE == this.calcType)
            {
                this.sumCostTab(costTab, projParam);
            }
            else // 总价汇总
            {
                this.price = this.getTotalPrice(projParam, costTab, priceDec);
            }

            // The price is rounded to the Quota.Price precision before it is stored under ALL and
            // passed with the quantity to addTo into the result value set.
            this.price = FuncMath.roundFloatTo(this.price, priceDec);
            this.priceValueSet.setValue("ALL", this.price);
            this.priceValueSet.addTo(this.getQty(), this.getResultValueSet());

            this.setValue2ResultValueSet(projParam);
        }
        catch(Exception e)
        {
            super.setTotal(0);
            result = 0;
        }

        return result; 
    }
    
    /**
     * The total is price × quantity after rounding each one (the quantity uses the precision for
     * this unit), computed with BigDecimal and set to |Quota.Total| places with HALF_UP. Example:
     * "12.35" × "3.333" = 41.16255, which becomes 41.16 at 2 places; a precision of -2 also gives
     * 2 places.
     */
    private void setValue2ResultValueSet(IProjectParam projParam)
    {
        int totalDec = -2;
        totalDec = projParam.getPrecision("Quota.Total");
        
        int priceDec = projParam.getPrecision("Quota.Price");
        int qtyDec = projParam.getUnitPre("Quota.Qty", this.getCalcUnit());

        // 四舍五入后再相乘
        String price = FormatUtil.roundDecimal(this.getPrice(), priceDec);
        String qty = FormatUtil.roundDecimal(this.getQty(), qtyDec);
        
        BigDecimal bd = new BigDecimal(price).multiply(new BigDecimal(qty));
        double tempTotal = bd.setScale(Math.abs(totalDec),RoundingMode.HALF_UP).doubleValue();
        super.setTotal(tempTotal);
        this.getResultValueSet().setValue("ALL", tempTotal);
        
        // For a consulted price, YJDE holds the unit price in priceValueSet and the same total in
        // the result set.
        if (CalcType.CONSULTED_PRICE == this.calcType)
        {
            this.priceValueSet.setValue("YJDE", this.getPrice());
            this.getResultValueSet().setValue("YJDE", tempTotal); // 如果在组价项上看汇总，期望得到的也是与单价×工程量相同的数字
        }
    }
    
    /**
     * With a table, it is calculated and added to priceValueSet; a non-empty sum code makes the
     * table total the price, otherwise the rounded YZCRGF, YZCCLF and YZCJXF are added to it.
     * Example: table 100, values 10.004, 20 and 0 at 2 places give 130.0. Without a table, only
     * those three are summed.
     */
    private double getTotalPrice(IProjectParam projParam, CostTab costTab, int priceDec)
    {
        if (costTab != null)
        {
            costTab.calc(this, projParam);
            costTab.addToSummary(this.priceValueSet, projParam);
            
            double total = 0;
            
            // 如果费用表设置了汇总代码，则直接取其合计作为单价，否则在费用表合计上累加各项费用
            if (costTab.getSumCode() != null && !"".equals(costTab.getSumCode()))
            {
                total = costTab.getTotal();
            }
            else
            {
                 total = costTab.getTotal()
                     + roundAndSetValue("YZCRGF", this.priceValueSet, priceDec) // 人工费
                     + roundAndSetValue("YZCCLF", this.priceValueSet, priceDec) // 材料费
                     + roundAndSetValue("YZCJXF", this.priceValueSet, priceDec); // 机械费
            }

            return total;
        }
        double total = roundAndSetValue("YZCRGF", this.priceValueSet, priceDec) // 人工费
            + roundAndSetValue("YZCCLF", this.priceValueSet, priceDec) // 材料费
            + roundAndSetValue("YZCJXF", this.priceValueSet, priceDec); // 机械费

        return total;        
    }
    
    /**
     * The value is written back only when the flag already exists in the set, so rounding never
     * adds a missing flag; the rounded value is returned either way.
     */
    private double roundAndSetValue(String flag, IValueSet valueSet, int priceDec)
    {
        double value = FuncMath.roundFloatTo(ValueSetUtil.getValue(flag, valueSet), priceDec);
        if (valueSet.getValue(flag) != null)
        {
            valueSet.setValue(flag, value);
        }
        return value;
    }

    private void sumCostTab(CostTab costTab, IProjectParam projParam)
    {
        if (costTab == null)
        {
            return;
        }

        costTab.calc(this, projParam);
        costTab.addToSummary(this.priceValueSet, projParam);
    }

    /**
     * Reads from the unit-price set, not from the result value set.
     */
    @Override
    public Double getValueByName(String name)
    {
        return this.priceValueSet.getValue(name);
    }

    private void sumChildren(IProjectParam projParam)
    {
        if (!this.hasChildren())
        {
            return;
        }

        for (BaseItem item : this.getChildren())
        {
            // Only CostItem children contribute to the unit-price set.
            if (!(item instanceof CostItem))
            {
                continue;
            }
            CostItem costItem = (CostItem)item;
            costItem.addToSummary(this.priceValueSet, projParam);
        }
    }

    private CostTab getCostTabForCalcing()
    {
        return ComponentQuotaCostTabService.getCostTab(this);
    }
    
    /**
     * Only another ComponentQuota is copied; any other source is ignored entirely. A source with
     * an independent table gets a new CostTab built from the source's getCostTab, which is owned
     * and notified through setCostTab. qtyExp is copied through getQtyExprStr, which builds it
     * from the source's qty if the source had none.
     */
    @Override
    public void assign(IBaseItem src)
    {
        if (src instanceof ComponentQuota)
        {
            super.assign(src);
            
            ComponentQuota srcQuota = (ComponentQuota)src;
            this.calcType = srcQuota.getCalcType();
            this.calcUnit = srcQuota.getCalcUnit();
            this.price = srcQuota.getPrice();
            this.qty = srcQuota.getQty();
            if (srcQuota.getIndependCostTab() != null)
            {
                CostTab newTab = new CostTab();
                newTab.assign(srcQuota.getCostTab());
                this.setCostTab(newTab);
            }
            this.qtyExp = srcQuota.getQtyExprStr();
        }
    }
}
