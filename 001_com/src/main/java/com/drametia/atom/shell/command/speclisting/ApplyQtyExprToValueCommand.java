/*
 * Replaces the quantity expressions of listings and quotas with their current computed quantities,
 * keeping the values while dropping the formulas. Each item's getQty is formatted with
 * StringUtil.formatDecimalByDef, converted by TransToQtyUtil and wrapped in a QtyExpression
 * command. These commands are gathered into one MacroCommand per side. The first execute builds
 * and runs both macros, quotas first, later executes rerun them, and undo reverses listings before
 * quotas.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaModifyJudgeService;
import com.drametia.atom.cost.business.util.TransToQtyUtil;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ApplyQtyExprToValueCommand extends UndoableCommand implements IProgressCommand {

    private List<Listing> listings;

    private List<Quota> quotas;

    private IProgressTool progressTool;

    private String description;

    /** 应用到定额上的命令 */
    private MacroCommand cmdModifyQuotaQty;

    /** 应用到清单上的命令 */
    private MacroCommand cmdModifyListingQty;

    public ApplyQtyExprToValueCommand(List<Listing> listings, List<Quota> quotas, IProgressTool progressTool) {
        this.listings = listings;
        this.quotas = quotas;
        this.progressTool = progressTool;
        this.description = "保留计算结果去除计算式";
    }

    @Override
    public Result execute() {
        // There are no apply flags, so both lists are always iterated and neither may be null.
        if (this.cmdModifyQuotaQty != null) {
            this.cmdModifyQuotaQty.execute();
        }
        else {
            this.applyExprToQuota();
        }
        if (this.cmdModifyListingQty != null) {
            this.cmdModifyListingQty.execute();
        }
        else {
            this.applyExprToListing();
        }
        return Result.ok();
    }

    @Override
    public Result undo() {
        // Listing changes are undone first, the reverse of execute, which handles quotas first.
        if (this.cmdModifyListingQty != null) {
            this.cmdModifyListingQty.undo();
        }
        if (this.cmdModifyQuotaQty != null) {
            this.cmdModifyQuotaQty.undo();
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    private void applyExprToListing() {
        this.cmdModifyListingQty = new MacroCommand(this.description);

        List<UndoableCommand> cmds = new ArrayList<UndoableCommand>();
        for (Listing listing : this.listings) {
            // Quantity is read at the first execute, not at construction, so the value kept is the
            // one current when the command first runs.
            String expr = TransToQtyUtil.transToTotalQtyExprExcludeRadio(listing, StringUtil.formatDecimalByDef(listing
                .getQty()));
            QtyExpressionListingCommand command = new QtyExpressionListingCommand(listing, expr);
            cmds.add(command);
            this.progressTool.updateProgress(1);
        }
        this.cmdModifyListingQty.addCommands(cmds);
        this.cmdModifyListingQty.execute();
    }

    private void applyExprToQuota() {

        this.cmdModifyQuotaQty = new MacroCommand(this.description);

        List<UndoableCommand> cmds = new ArrayList<UndoableCommand>();
        for (Quota quota : this.quotas) {
            // Quotas that fail the modifiability check keep their expression and add no progress
            // tick.
            if (!QuotaModifyJudgeService.isQtyModifiable(quota)) {
                continue;
            }
            String expr = TransToQtyUtil.transToTotalQtyExprExcludeRadio(quota, StringUtil
                .formatDecimalByDef(quota.getQty()));
            QtyExpressionQuotaCommand command = new QtyExpressionQuotaCommand(quota, expr);
            cmds.add(command);
            this.progressTool.updateProgress(1);
        }
        this.cmdModifyQuotaQty.addCommands(cmds);
        this.cmdModifyQuotaQty.execute();
    }

    public String getRedoTaskName() {
        return "批量调整工程量中…";
    }

    public int getRedoWorkCount() {
        return this.getTotalSize();
    }

    private int getTotalSize() {
        int size = 0;
        if (!CollectionUtil.isEmpty(this.listings)) {
            size += this.listings.size();
        }
        if (!CollectionUtil.isEmpty(this.quotas)) {
            size += this.quotas.size();
        }
        return size;
    }

    public String getUndoTaskName() {
        return "撤销批量调整工程量中…";
    }

    public int getUndoWorkCount() {
        return this.getTotalSize();
    }

    @Override
    public void setProgressTool(IProgressTool tool) {
        this.progressTool = tool;
    }

}
