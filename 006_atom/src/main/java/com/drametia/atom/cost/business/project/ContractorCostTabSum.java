/*
 * Merges contractor cost tab rows from several listings into report summary rows, and keeps a base
 * value and work content next to the inherited total and rate. Flat calc cost items become
 * ContractorCostTabSum rows, and rows with the same level, rate, name and work content are added
 * together. When merged rows carry different rates, the rate is rebuilt as total divided by base
 * value, rounded to 5 places. Printing works on the single listing in PrintCons.costItem when it
 * is a SpecListing, and otherwise falls back to the export path, which builds a tree, flattens it,
 * filters it and sorts it.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.CostTabSumHanlder;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ContractorCostTabSum extends CostTabSum {

    /**
     * Summed during merges and used as the divisor in reCalcRate.
     */
    private double baseValue;
    private String serviceInfo;  //工作内容

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public String getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public ContractorCostTabSum(CostItem costItem, String tabCode) {
        super(costItem, tabCode);
    }

    protected ContractorCostTabSum(String sno, String code, String name, String unit, double basevalue, double rate, double total, String remark, String serviceinfo, double ctrlTotal, int level) {
        super(sno, code, name, unit, rate, total, remark, ctrlTotal);
        this.baseValue = basevalue;
        this.serviceInfo = serviceinfo;
        this.setLevel(level);
    }

    @Override
    /*创建CostTabSum对象*/
    public CostTabSum createCostTabItem(CalcCostItem contractrocostitem) {
        // Only flat items produce a row; any other type gives null. The unit is always "", the
        // control total starts at 0, and null work content becomes "".
        if (contractrocostitem instanceof com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem) {
            ContractorCostTabSum contractorCostTabSum = new ContractorCostTabSum(
                    contractrocostitem.getSno(),
                    contractrocostitem.getCode(),
                    contractrocostitem.getName(),
                    "",
                    contractrocostitem.getBaseValue(),
                    contractrocostitem.getRate(),
                    contractrocostitem.getTotal(),
                    contractrocostitem.getRemark(),
                    (contractrocostitem.getWorkContent() == null) ? "" : contractrocostitem.getWorkContent(),
                    0.0
                    , ((FlatCalcCostItem) contractrocostitem).getLevel());
            contractorCostTabSum.setRate(contractrocostitem.getRate());
            return contractorCostTabSum;
        } else {
            return null;
        }
    }

    private void addCostTab(FlatCalcCostItem contractrocostitem) {
        if (contractrocostitem != null) {
            // Base value and total are added; if the incoming rate differs by more than 1e-7, the
            // rate is rebuilt. For example, base 100 and total 5 merged with base 200 and total 20
            // give base 300, total 25 and rate 0.08333.
            this.setBaseValue(this.getBaseValue() + contractrocostitem.getBaseValue());
            this.setTotal(this.getTotal() + contractrocostitem.getTotal());
        }
        if (Math.abs(rate - contractrocostitem.getRate()) > 1.0e-7)
            reCalcRate();
    }


    /*报表打印时进行节点合计计算*/
    @Override
    public void sumCalcInPrintReport() {
        // Works on a clone of the listing's contractor cost tab. Each flat item is added to the
        // first existing row that matches it, or becomes a new row.
        if (PrintCons.costItem instanceof SpecListing) {
            SpecListing specListing = (SpecListing) PrintCons.costItem;
            CostTab tempTab = specListing.getContractorCost();
            CostTab costTab = null;
            try {
                costTab = tempTab.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if (costTab.hasChildren()) {
                for (int j = 0; j < costTab.getChildren().size(); j++) {
                    FlatCalcCostItem tempItem = (FlatCalcCostItem) costTab.getItem(j);
                    boolean exist = false;
                    if (items != null) {
                        for (int k = 0; k < items.size(); k++) {
                            ContractorCostTabSum costTabSum = (ContractorCostTabSum) items.get(k);
                            if (costTabSum.isSameCostTabSum(tempItem)) {
                                exist = true;
                                costTabSum.addCostTab(tempItem);
                                break;
                            }
                        }
                    }
                    if (!exist)
                        add(createCostTabItem(tempItem));
                }
            }
        } else {
            sumCalcInExportXml();
        }
    }

    @Override
    /*导出报表时进行节点合计计算*/
    public void sumCalcInExportXml() {

        // The handler is swapped so that flat items in the tree become contractor rows; all other
        // items keep the base handling.
        handler = new CostTabSumHanlder() {
            @Override
            protected CostTabSum createCostTabSum(BaseItem baseItem) {
                if (baseItem instanceof FlatCalcCostItem) {
                    return ContractorCostTabSum.this.createCostTabItem((FlatCalcCostItem) baseItem);
                }
                return super.createCostTabSum(baseItem);
            }
        };
        // 循环所有的子项
        if (costItem != null && costItem.hasChildren()) {
            // Every child of costItem is cast to SpecListing, so children must be of that type.
            for (int i = 0; i < costItem.getChildren().size(); i++) {
                SpecListing specListing = (SpecListing) costItem.getItem(i);
                CostTab tempTab = (CostTab) specListing.getObjectByName(tabCode);
                CostTab costTab = CostTabAssembler.cloneCostTab(tempTab);
                //循环所有的费用项
                if (costTab.hasChildren()) {
                    List<BaseItem> tempItems = new ArrayList<BaseItem>();
                    for (int j = 0; j < costTab.getChildren().size(); j++) {
                        CalcCostItem tempItem = genCalcCostItem(costTab, tempTab, j);
                        // Null items and those for which setTotalWhenIsQT returns true are left
                        // out of the tree.
                        if (tempItem != null && !setTotalWhenIsQT(tempItem)) {
                            tempItems.add(tempItem);
                        }
                    }
                    List<BaseItem> costTabSums = handler.costTab2Tree(tempItems);
                    // Each listing's tree is merged into the rows gathered so far, so equal nodes
                    // from different listings add up.
                    items = handler.insertCostTabSums(costTabSums, items);
                }
            }
        }
        // 将树型结构转化为平面结构
        items = handler.makeTree2Flat(items);
        items = ReportFilterUtil.genItemsInExportXml(items);
        // 排序
        ReportFilterUtil.sortItems(items);
    }

    /*是否同一报表节点*/
    @Override
    public boolean isSameCostTabSum(CostTabSum item) {
        // Rows merge only if isMerge allows it and the level, rate (within the sameDouble7e
        // tolerance), name and work content all match.
        if (!(item instanceof ContractorCostTabSum)) {
            return false;
        }
        ContractorCostTabSum cItem = (ContractorCostTabSum) item;
        if (!isMerge(cItem)) {
            return false;
        }
        if ((item.getLevel() == getLevel()) && (NumberUtil.sameDouble7e(getRate(), item.getRate())) && StringUtil.sameStr(getName(), item.getName()) &&
                (StringUtil.sameStr(getServiceInfo(), cItem.getServiceInfo()))) {
            return true;
        }
        return false;
    }

    //重新计算费率
    @Override
    protected void reCalcRate() {
        // A zero base value gives rate 0 and avoids dividing by zero; otherwise, for example,
        // total 25 over base 300 rounds to 0.08333.
        if (NumberUtil.doubleIsZero(baseValue)) {
            rate = 0;
        } else {
            rate = FuncMath.roundFloatTo(total / baseValue, 5);
        }
    }

    @Override
    public void addCostTab(CostTabSum costTabSum) {
        // Amounts are added only when the other row is a contractor row, but the rate check and
        // the child merge below run for any row.
        if (costTabSum instanceof ContractorCostTabSum) {
            this.setTotal(this.getTotal() + costTabSum.getTotal());

            this.setCtrlTotal(this.getCtrlTotal() + costTabSum.getCtrlTotal());

            this.baseValue += ((ContractorCostTabSum) costTabSum).baseValue;

            //审核费用
            this.setAuditTotal(this.getAuditTotal() + costTabSum.getAuditTotal());
            this.setAuditTotalDiff(this.getAuditTotalDiff() + costTabSum.getAuditTotalDiff());
        }
        if (Math.abs(rate - costTabSum.getRate()) > 1.0e-7)
            reCalcRate();
        if (CollectionUtil.isEmpty((List<?>) costTabSum.getChildren()))
            return;
        // Children are merged through the handler field, which sumCalcInExportXml assigns before
        // it merges any rows.
        items = handler.insertCostTabSums(costTabSum.getChildren(), items);

    }
}
