/*
 * Sets a quota's price by reverse calculation and can undo it. The constructor captures the
 * quota's reverse-price flag and price. Execute turns the flag on and sets the new price, also
 * switching the calc type to TOTAL_PRICE when isModify is set.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * 反算含量材料费的命令对象
 */
public class ReverseContentCommand extends UndoableCommand {

    private Quota quota;

    private Double newPrice;

    private Double oldPrice;

    private boolean reversePrice;

    private boolean isModify;

    private String description;

    public ReverseContentCommand(Quota quota, Double newPrice, boolean isModify) {
        this.quota = quota;
        this.newPrice = newPrice;
        this.isModify = isModify;
        this.reversePrice = quota.isReversePrice();
        this.oldPrice = quota.getPrice();
        description = "反算材料费";
    }

    @Override
    public Result execute() {
        this.quota.setReversePrice(true);
        this.quota.setPrice(this.newPrice);
        if (this.isModify) {
            this.quota.setCalcType(CalcType.TOTAL_PRICE);
        }
        return Result.ok();
    }


    @Override
    public String getDescription() {
        return this.description;
    }


    /**
     * Restores the captured flag and price; with isModify the calc type is set to CONSULTED_PRICE,
     * a fixed value rather than one captured earlier.
     */
    @Override
    public Result undo() {
        this.quota.setReversePrice(this.reversePrice);
        if (this.isModify) {
            this.quota.setCalcType(CalcType.CONSULTED_PRICE);
        }
        this.quota.setPrice(this.oldPrice);
        return Result.ok();
    }

}
