/*
 * A value holder for a quantity (building area) with its indicator, and a money amount with its
 * indicator. The four Double fields are not derived from one another; each is set independently.
 */
package com.drametia.atom.shell.exportei;

public class QtyCostIndicator {
    private Double qty; // 建面
    private Double qtyIndicator; // 建面指标
    private Double amount; // 金额
    private Double amountIndicator; // 金额指标

    /**
     * All four values start at 0.0 rather than null, so getters are safe to unbox until a setter
     * stores null.
     */
    public QtyCostIndicator() {
        qty = 0.0;
        qtyIndicator = 0.0;
        amount = 0.0;
        amountIndicator = 0.0;
    }

    public Double getQty() {
        return qty;
    }

    public void setQty(Double qty) {
        this.qty = qty;
    }

    public Double getQtyIndicator() {
        return qtyIndicator;
    }

    public void setQtyIndicator(Double qtyIndicator) {
        this.qtyIndicator = qtyIndicator;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getAmountIndicator() {
        return amountIndicator;
    }

    public void setAmountIndicator(Double amountIndicator) {
        this.amountIndicator = amountIndicator;
    }
}
