/*
 * Audits a bill listing. It holds an audited unit price and quantity, both seeded from the
 * listing, and sums the child audits into the result set. It then derives the price and total by
 * the listing's calc type, rounding to the project's audit precisions. addToSummary also adds its
 * total to fee codes picked by the listing's name.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.NumberUtil;

/**
 * Description: 清单 的审核运算类
 */

public class ListingAudit extends BaseAudit {

    //审减后的综合单价
    private double auditPrice;
    //审减后的清单工程数量
    private double auditQty;

    private String origSpec;
    private String origCode;
    private String origSubCode;
    /**
     * Becomes true the first time setAuditPrice gets a price that differs from the current one.
     * Nothing in this class resets it.
     */
    private boolean isPriceChanged = false;

    public double getAuditPrice() {
        return auditPrice;
    }

    public void setAuditPrice(double price) {
        // A difference of 1e-7 or less, such as rounding noise, does not count as a price change.
        if (Math.abs(auditPrice - price) > 1e-07){
            isPriceChanged = true;
        }
        auditPrice = price;
    }

    public double getAuditQty() {
        return auditQty;
    }

    public void setAuditQty(double auditQty) {
        this.auditQty = auditQty;
    }

    @Override
    public void assignAuditData(CostItem auditItem) {
        super.assignAuditData(auditItem);
        if (auditItem instanceof Listing) {
            Listing listing = (Listing) auditItem;
            // The audited price and quantity start as the listing's own values, so an unedited
            // listing audits to its original figures.
            this.auditPrice = listing.getPrice();
            this.auditQty = listing.getQty();
            this.origSpec = listing.getListingDef();
            this.origCode = listing.getCode();
            this.origSubCode = listing.getSubCode();
        }

    }

    @Override
    protected int afterCalc(CostItem src, IProjectParam projParam) {
        int result = 0;
        try {
            int priceDec = projParam.getAuditPrecision(src, "Price");
            int totalDec = projParam.getAuditPrecision(src, "Total");
            ValueSet resValueSet = this.getResultValueSet();
            double tempTotal = 0D;

            if(src.hasChildren()){
                for (BaseItem item:src.getChildren()) {
                    if(item instanceof CostItem){
                        CostItem costItem = (CostItem)item;
                        IAudit audit = costItem.getAudit();
                        if (audit == null) {
                            continue;
                        }else{
                            // Unlike FeeHolderAudit.summaryChild, each child is passed as its own
                            // src.
                            audit.addToSummary(resValueSet,costItem,projParam);
                        }
                    }
                }
            }
            Listing listing = (Listing)src;
            CalcType calcType = listing.getCalcType();
            if(calcType == null) {
                // A listing with no calc type is treated as TOTAL_PRICE.
                calcType = CalcType.TOTAL_PRICE;
            }

            if(CalcType.CONSULTED_PRICE == calcType){
                // A consulted price stays fixed; it is only rounded. The total is price times
                // quantity. For example, a price of 12.5 with quantity 4 gives 50.
                this.auditPrice = FuncMath.roundFloatTo(this.auditPrice, priceDec);
                tempTotal = FuncMath.roundFloatTo( this.auditPrice * this.auditQty, totalDec);
                this.setAuditTotal(tempTotal);
            }else if(CalcType.TOTAL_PRICE == calcType){
                // S-listing items with zero quantity take the unit price path, reading "ALL" as a
                // price instead of a total.
                if (CostItemUtil.isSListingCalcType(src) && NumberUtil.doubleIsZero(this.auditQty)){
                    this.getUnitPrice(priceDec, totalDec, resValueSet);
                }else{
                    tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", resValueSet), totalDec);
                    if (Math.abs(this.auditQty) > 0.000001){
                        // The price is derived from the summed total, and the total is then
                        // rebuilt from the rounded price so that total equals price times
                        // quantity. For example, ALL 100 with quantity 3 and two decimals gives a
                        // price of 33.33 and a total of 99.99.
                        this.auditPrice = FuncMath.roundFloatTo( tempTotal / this.auditQty, priceDec );
                        tempTotal = FuncMath.roundFloatTo( this.auditPrice * this.auditQty, totalDec);
                        this.setAuditTotal(tempTotal);
                    }else{
                        // With zero quantity the price is 0, and the total stays as the rounded
                        // sum.
                        this.auditPrice = 0;
                        this.setAuditTotal(tempTotal);
                    }
                }
            } else if(CalcType.UNIT_PRICE == calcType){
                this.getUnitPrice(priceDec, totalDec, resValueSet);
            }
            // "ALL" is overwritten with the final total, so parents summing this listing see the
            // rounded figure.
            resValueSet.setValue("ALL", this.getAuditTotal());
        }catch (Exception e){
            // Any exception zeroes the audit total. The method returns 0 either way.
            this.setAuditTotal(0);
            result = 0;
        }

        return result;
    }

    private void getUnitPrice(int priceDec, int totalDec, ValueSet resValueSet) {
        // The children's "ALL" is read as a unit price. Multiplying the whole result set by the
        // quantity turns every code into a total. For example, ALL 25 with quantity 4 gives 100.
        this.auditPrice = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", resValueSet), priceDec);
        resValueSet.setValue("ALL", this.auditPrice);
        resValueSet.multiple(this.auditQty);
        double tempTotal = FuncMath.roundFloatTo(ValueSetUtil.getValue("ALL", resValueSet), totalDec);
        this.setAuditTotal(tempTotal);
    }

    public double getPrecsionAuditQty(CostItem src, IProjectParam projParam) {
        return 0;
    }

    @Override
    public void addToSummary(IValueSet valueSet, CostItem src, IProjectParam projParam) {
        super.addToSummary(valueSet, src, projParam);
        //按名称直接取值
        if(src.getName()!=null){
            // Both name checks run independently, so one listing can add its total to both HJBHF
            // and DXJXJCF.
            if(src.getName().contains("环境保护")){
                valueSet.add("HJBHF", this.getAuditTotal());
            }
            if(src.getName().contains("大型机械设备检测")){
                valueSet.add("DXJXJCF", this.getAuditTotal());
            }
        }
    }

    public String getOrigSpec() {
        return this.origSpec;
    }

    public void setOrigSpec(String origSpec) {
        this.origSpec = origSpec;
    }

    public String getOrigCode() {
        return this.origCode;
    }

    public void setOrigCode(String origCode) {
        this.origCode = origCode;
    }

    public String getOrigSubCode() {
        return this.origSubCode;
    }

    public void setOrigSubCode(String origSubCode) {
        this.origSubCode = origSubCode;
    }
}
