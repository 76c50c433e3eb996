/*
 * Sets the quantity expression of chosen listings and quotas in one batch, as a single undoable
 * command that reports progress. The constructor copies its settings from an ApplyQtyCoefItem and
 * at once builds one child command per affected item. Each child carries an expression string
 * computed from that item's HT_QTY: either scaled by the coefficient or, in remaining-quantity
 * mode, reduced by PS_QTY. execute runs the children in order and undo walks them backwards. Each
 * child advances the progress tool by one, which matches the work counts given to the progress
 * bar.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.shell.command.item.ApplyQtyCoefItem;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingQtyCommand extends UndoableCommand
    implements IProgressCommand {
    private boolean applyToListing;
    private boolean applyToQuota;
    /**
     * Coefficient that HT_QTY is multiplied or divided by; it is ignored when isRemainQty is true.
     */
    private double value;
    /**
     * Read only by getDescription to decide whether 乘 or 除 is written; getExprStr chooses between
     * multiplying and dividing by isMul alone.
     */
    private boolean mulCoef = true;
    private List<Listing> listings;
    private List<Quota> quotas;
    private IProgressTool progressTool;
    private boolean isMul = true;
    private boolean isRemainQty = false;
    /**
     * Child commands are built once; listing commands come first, then quota commands.
     */
    private List<UndoableCommand> cmds;

    public SettingQtyCommand(ApplyQtyCoefItem item, boolean isRemainQty) {
        this.applyToListing = item.isApplyToListing();
        this.applyToQuota = item.isApplyToQuota();
        this.listings = item.getListings();
        this.quotas = item.getQuotas();
        this.value = item.getValue();
        this.progressTool = item.getProgressTool();
        this.mulCoef = item.isMulCoef();
        this.isMul = item.isMul();
        this.isRemainQty = isRemainQty;
        // Expressions are computed here from the quantities current at construction, so every
        // later execute reuses the same strings.
        buildCommands();
    }


    private void buildCommands() {
        cmds = new ArrayList<UndoableCommand>();
        // When the matching flag is set, the list taken from the item must be non-null, since it
        // is iterated directly.
        if (this.applyToListing) {
            for (Listing listing : this.listings) {
                QtyExpressionListingCommand command =
                    new QtyExpressionListingCommand(listing,
                        getExprStr(listing));
                cmds.add(command);
            }
        }
        if (this.applyToQuota) {
            for (Quota quota : this.quotas) {
                QtyExpressionQuotaCommand command =
                    new QtyExpressionQuotaCommand(quota, getExprStr(quota));
                cmds.add(command);
            }
        }
    }

    @Override
    public Result execute() {
        if (!CollectionUtil.isEmpty(cmds)) {
            for (UndoableCommand cmd : cmds) {
                cmd.execute();
                // One progress unit per child, matching getRedoWorkCount.
                this.progressTool.updateProgress(1);
            }
            return Result.ok();
        }

        return Result.ok();

    }

    public String getDescription() {
        StringBuffer sb = new StringBuffer("批量调整");
        if (this.applyToListing) {
            sb.append("清单");
        }
        if (this.applyToQuota) {
            sb.append("定额");
        }
        // Remaining-quantity mode ends the text here because no coefficient applies; otherwise a
        // listing-only multiply with 1.1 gives 批量调整清单的工程量=合同工程量乘系数为[1.1].
        if (this.isRemainQty) {
            sb.append("的工程量=合同余下工程量");
            return sb.toString();
        }
        sb.append("的工程量=合同工程量");
        // With mulCoef false the text reads 合同工程量系数为[...], with no operator.
        if (this.mulCoef) {
            if (this.isMul)
                sb.append("乘");
            else
                sb.append("除");
        }

        sb.append("系数为[");
        sb.append(this.value).append("]");
        return sb.toString();
    }

    @Override
    public Result undo() {
        if (!CollectionUtil.isEmpty(cmds)) {
            // Walking backwards undoes quota commands before listing commands, the reverse of
            // execute.
            for (int i = cmds.size() - 1; i >= 0; i--) {
                UndoableCommand cmd = cmds.get(i);
                cmd.undo();
                this.progressTool.updateProgress(1);
            }
            return Result.ok();
        }

        return Result.ok();
    }

    /**
     * <p>
     * 功能描述：按合同工程量计算新的工程量表达式
     * </p>
     */
    private String getExprStr(CostItem costItem) {
        if (this.isRemainQty) {
            // Remaining quantity is the contract quantity minus PS_QTY; for example, HT_QTY 120
            // and PS_QTY 45.5 give 74.5.
            double remainQty =
                PSConstantUtil.getDoubleValue(costItem, "HT_QTY")
                    - PSConstantUtil.getDoubleValue(costItem, "PS_QTY");
            remainQty = FuncMath.roundFloatTo(remainQty, -5);
            return StringUtil.formatDecimalByDef(remainQty);
        }
        // Otherwise the result is HT_QTY times or divided by value; for example, 120 with value
        // 1.5 gives 180 or 80.
        if (this.isMul) {
            double htQty = PSConstantUtil.getDoubleValue(costItem, "HT_QTY");
            return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(htQty
                * this.value, -5));
        }
        else {
            double htQty = PSConstantUtil.getDoubleValue(costItem, "HT_QTY");
            return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(htQty
                / this.value, -5));
        }
    }

    /*
     * 进度条的显示内容
     */
    public String getRedoTaskName() {
        return "批量调整工程量系数中…";
    }

    /**
     * Both work counts equal the number of child commands, because each child triggers exactly one
     * progress update.
     */
    public int getRedoWorkCount() {
        return cmds.size();
    }

    public String getUndoTaskName() {
        return "撤销批量调整工程量中…";
    }

    public int getUndoWorkCount() {
        return cmds.size();
    }

    /**
     * Replaces the tool taken from the item; execute and undo call whichever tool is set last.
     */
    public void setProgressTool(IProgressTool tool) {
        this.progressTool = tool;
    }

}
