/*
 * Pairs a calculated cost item with the default rate text its fee rule produced. It exposes the
 * item's code, name and current rate next to that default, for display and for restoring.
 */
package com.drametia.atom.shell.quota.rate;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;

public class QuotaDefRateItem extends BaseItem {

    private CalcCostItem calcItem;
    private String defRate;


    public QuotaDefRateItem(CalcCostItem calcItem, String defRate) {
        this.calcItem = calcItem;
        this.defRate = defRate;
    }

    public String getCode() {
        return calcItem.getCode();
    }

    public String getName() {
        return calcItem.getName();
    }

    public double getRate() {
        return calcItem.getRate();
    }


    public CalcCostItem getCalcItem() {
        return calcItem;
    }

    public double getDefRate() {
        return RestoreQuotaDefRateUtil.transRateStr(calcItem, defRate);
    }

    /**
     * Null or empty text sets the rate to 0, and numeric text such as "12.5" becomes the rate
     * directly. Any other text goes to the owning cost table as a rate expression for this item's
     * code.
     */
    public void useDefRate() {
        if (defRate == null || "".equals(defRate)) {
            calcItem.setRate(0);
        } else {
            try {
                double rate = Double.valueOf(defRate);
                calcItem.setRate(rate);
            } catch (NumberFormatException e) {
                calcItem.getOwnerCostTab().addRateExpr(calcItem.getCode(), defRate);
            }
        }
    }

}
