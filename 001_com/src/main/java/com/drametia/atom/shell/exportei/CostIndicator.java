/*
 * A plain data holder for one line of a cost-indicator breakdown. It stores an item name, a cost
 * amount and a unit indicator. It also stores the item's share of total investment and its share
 * of cost for each of six fee categories. There is no logic or constructor, only getters and
 * setters over private fields.
 */
package com.drametia.atom.shell.exportei;

public class CostIndicator {
    /**
     * Every field is a boxed Double or String with no initial value, so each getter returns null
     * until its setter is called. Unboxing an unset rate into a double throws a
     * NullPointerException, so callers must check for null first.
     */
    private String name; // 主要项目名称
    private Double amount;// 造价金额

    private Double unitIndicator;// 单位指标

    private Double totalCostRate; // 占概算总投资百分比

    /**
     * The six fee-category rates are stored separately and are not checked against each other.
     * Nothing here keeps their sum at any total or ties them to amount, so whoever fills them must
     * keep them consistent.
     */
    private Double laborFeeRate;// 占造价比例（人工费）
    private Double materialFeeRate;// 占造价比例（材料费）
    private Double machineFeeRate; // 占造价比例（机械费）
    private Double manageFeeRate; // 占造价比例（管理费）
    private Double profitRate; // 占造价比例（利润）
    private Double otherRate; // 占造价比例（其他）

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getUnitIndicator() {
        return unitIndicator;
    }

    public void setUnitIndicator(Double unitIndicator) {
        this.unitIndicator = unitIndicator;
    }

    public Double getTotalCostRate() {
        return totalCostRate;
    }

    public void setTotalCostRate(Double totalCostRate) {
        this.totalCostRate = totalCostRate;
    }

    public Double getLaborFeeRate() {
        return laborFeeRate;
    }

    public void setLaborFeeRate(Double laborFeeRate) {
        this.laborFeeRate = laborFeeRate;
    }

    public Double getMaterialFeeRate() {
        return materialFeeRate;
    }

    public void setMaterialFeeRate(Double materialFeeRate) {
        this.materialFeeRate = materialFeeRate;
    }

    public Double getMachineFeeRate() {
        return machineFeeRate;
    }

    public void setMachineFeeRate(Double machineFeeRate) {
        this.machineFeeRate = machineFeeRate;
    }

    public Double getManageFeeRate() {
        return manageFeeRate;
    }

    public void setManageFeeRate(Double manageFeeRate) {
        this.manageFeeRate = manageFeeRate;
    }

    public Double getProfitRate() {
        return profitRate;
    }

    public void setProfitRate(Double profitRate) {
        this.profitRate = profitRate;
    }

    public Double getOtherRate() {
        return otherRate;
    }

    public void setOtherRate(Double otherRate) {
        this.otherRate = otherRate;
    }

}
