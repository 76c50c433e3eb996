/*
 * Builds a summary of interim cost tabs by folding together the flat cost items of one or more
 * SpecListing children. Each source tab is cloned, and each of its items is either added into an
 * existing summary entry that matches on name, level, rate, unit and remark, or turned into a new
 * InterimCostTabSum entry. Matched entries accumulate total and base value and merge remarks.
 * Printing narrows the source to the single listing in PrintCons.costItem when that is a
 * SpecListing; otherwise printing and export both walk every child of costItem.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 过程造价取证汇总
 */
public class InterimCostTabSum extends CostTabSum
{

    public InterimCostTabSum(CostItem costItem, String tabCode)
    {
        super(costItem, tabCode);
    }

    /**
     * Leaf-entry constructor: the last superclass argument is fixed at 0.0 and the level is
     * applied afterwards through setLevel.
     */
    protected InterimCostTabSum(String sno, String code, String name, String unit, double rate, double total, String remark, int level)
    {
        super(sno, code, name, unit, rate, total, remark, 0.0);
        this.setLevel(level);
    }

    /**
     * 创建计算项
     * @param interimcostitem
     * @return
     */
    private InterimCostTabSum createCalcCostItem(FlatCalcCostItem interimcostitem)
    {
        if (interimcostitem == null)
        {
            return null;
        }

        // The rate is passed as 0 here and set by setRate right after, so the new entry carries
        // the source item's rate, total, remark and level.
        InterimCostTabSum interimCostTabSum = new InterimCostTabSum(interimcostitem.getSno(), interimcostitem.getCode(),
            interimcostitem.getName(), interimcostitem.getUnits(), 0, interimcostitem.getTotal(),
            interimcostitem.getRemark(), interimcostitem.getLevel());
        
        interimCostTabSum.setRate(interimcostitem.getRate());
        // A null base expression is not copied, leaving the superclass value in place; the base
        // value is copied in either case.
        if(interimcostitem.getBaseExpression() != null)
        {
            interimCostTabSum.setBaseExpression(interimcostitem.getBaseExpression());
        }
        interimCostTabSum.setBaseExpressionValue(interimcostitem.getBaseValue());
        return interimCostTabSum;
    }

    /**
     * 添加造价费用页签,实现多个工单的同页签合计（过程取证）
     * @param interimcostitem
     */
    private void addCostTab(FlatCalcCostItem interimcostitem)
    {
        if (interimcostitem != null)
        {
            // Totals add directly; a null accumulated base value is replaced by the item's value,
            // otherwise summed. Example: entry total 100 with base null plus an item of total 50
            // and base 800 gives total 150 and base 800.
            this.setTotal(this.getTotal() + interimcostitem.getTotal());
            Double jsjc = this.getBaseExpressionValue();
            jsjc = jsjc == null ? interimcostitem.getBaseValue() : jsjc + interimcostitem.getBaseValue();
            this.setBaseExpressionValue(jsjc);
        }
        //统一addremark
        addRemark(interimcostitem);
    }

    /**
     * 备注的合并，避免同一合格项目下的多个清单产生相同的备注导致多次表达
     * @param interimcostitem
     */
    private void addRemark(FlatCalcCostItem interimcostitem)
    {
        String itemRemark = interimcostitem.getRemark();
        if (StringUtil.isStringEmptyOrNull(itemRemark) == true)
        {
            return;
        }
        // Remarks are trimmed and appended with a space only when the current remark does not
        // already contain the text as a substring: current "A B" with item "B" stays "A B", with
        // item "C" becomes "A B C".
        itemRemark = itemRemark.trim();

        if (StringUtil.isStringEmptyOrNull(this.remark) == true)
        {
            this.remark = itemRemark;
            return;
        }

        if (this.remark.contains(itemRemark) == true)
        {
            return;
        }

        this.remark = this.remark + " " + itemRemark;
    }

    /**
     * @see CostTabSum#sumCalcInPrintReport()
     */
    @Override
    public void sumCalcInPrintReport()
    {
        // PrintCons.costItem is shared static print state; when it is a SpecListing, only that
        // listing's interim cost tab is summed.
        if(PrintCons.costItem instanceof SpecListing)
        {
            SpecListing specListing = (SpecListing)PrintCons.costItem;
            CostTab tempTab = specListing.getInterimCost();
            CostTab costTab = null;
            try
            {
                costTab = tempTab.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            
            if (costTab.hasChildren() == true)
            {
                for (int j = 0; j < costTab.getChildren().size(); j++)
                {
                    // Each item is cast to FlatCalcCostItem, so interim cost tabs are expected to
                    // hold only that type.
                    FlatCalcCostItem tempItem = (FlatCalcCostItem)costTab.getItem(j);
                    //是否存在相同费用页签
                    boolean exist = false;
                    if (this.items != null)//遍历costitem集合item
                    {
                        for (int k = 0; k < this.items.size(); k++)
                        {
                            // Entries in items are cast back to InterimCostTabSum, and the break
                            // means an item feeds only the first matching entry.
                            InterimCostTabSum costTabSum = (InterimCostTabSum)this.items.get(k);
                            if (costTabSum.isSameCostTabSum(tempItem) == true)//存在相同的
                            {
                                exist = true;
                                costTabSum.addCostTab(tempItem);
                                break;
                            }
                        }
                    }
                    
                    if (exist == false)//不存在相同的
                    {
                        // Unmatched items become new entries, so later items from the same or
                        // another tab can match and accumulate into them.
                        this.add(createCalcCostItem(tempItem));
                    }
                }
            }
        }
        else
        {
            sumCalcInExportXml();
        }
    }

    /**
     * @see CostTabSum#sumCalcInExportXml()
     */
    @Override
    public void sumCalcInExportXml()
    {
        // Nothing is summed when costItem is null or childless; each child is cast to SpecListing,
        // which this path requires.
        if (costItem == null || costItem.hasChildren() == false)
        {
            return;
        }
        for (int i = 0; i < this.costItem.getChildren().size(); i++)
        {
            SpecListing specListing = (SpecListing)this.costItem.getItem(i);
            CostTab tempTab = specListing.getInterimCost();
            CostTab costTab = null;
            try
            {
                costTab = tempTab.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            
            if (costTab.hasChildren() == true)
            {
                for (int j = 0; j < costTab.getChildren().size(); j++)
                {
                    FlatCalcCostItem tempItem = (FlatCalcCostItem)costTab.getItem(j);
                    //是否存在相同费用页签
                    boolean exist = false;
                    if (this.items != null)
                    {
                        for (int k = 0; k < this.items.size(); k++)
                        {
                            InterimCostTabSum costTabSum = (InterimCostTabSum)this.items.get(k);
                            if (costTabSum.isSameCostTabSum(tempItem) == true)
                            {
                                exist = true;
                                costTabSum.addCostTab(tempItem);
                                break;
                            }
                        }
                    }
                    
                    // Example: two listings each holding an item with the same name, level 1 and
                    // equal rate, unit and remark, with totals 100 and 50, yield one entry
                    // totalling 150.
                    if (exist == false)
                    {
                        this.add(createCalcCostItem(tempItem));
                    }
                }
            }
        }
    }
    
    /**
     * 判断是否为相同费用项
     * @param item
     * @return
     */
    public boolean isSameCostTabSum(FlatCalcCostItem item)
    {
        // All five fields must agree: names, units and remarks via StringUtil.sameStr, levels
        // exactly, and rates via NumberUtil.sameDouble7e.
        if ((StringUtil.sameStr(this.getName(), item.getName()) == true) && (item.getLevel() == this.getLevel())
            && (NumberUtil.sameDouble7e(this.getRate(), item.getRate()) == true)
            && (StringUtil.sameStr(this.getUnit(), item.getUnits()) == true)
            && (StringUtil.sameStr(this.getRemark(), item.getRemark()) == true) )
        {
            return true;
        }
        return false;
    }




}
