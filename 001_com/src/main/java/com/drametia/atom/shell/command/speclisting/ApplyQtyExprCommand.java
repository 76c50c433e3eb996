/*
 * Sets one quantity expression on a batch of listings and/or quotas by wrapping per-item
 * expression commands in MacroCommands. The first execute builds each macro, converting value per
 * item with TransToQtyUtil, and runs it at once. Later executes rerun the stored macro instead of
 * rebuilding it. undo reverses the quota macro before the listing macro, the opposite of execute's
 * order, and skips a side whose macro was never built.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 应用工程量表达式命令
 */
public class ApplyQtyExprCommand extends UndoableCommand implements IProgressCommand {

    private boolean applyToListing;

    private boolean applyToQuota;

    private String value;

    private List<Listing> listings;

    private List<Quota> quotas;

    private IProgressTool progressTool;

    private String description;

    /** 应用到定额上的命令 */
    private MacroCommand cmdModifyQuotaQty;

    /** 应用到清单上的命令 */
    private MacroCommand cmdModifyListingQty;

    public ApplyQtyExprCommand(boolean applyToListing, boolean applyToQuota, List<Listing> listings,
                               List<Quota> quotas, String value, IProgressTool progressTool) {
        this.applyToListing = applyToListing;
        this.applyToQuota = applyToQuota;
        this.listings = listings;
        this.quotas = quotas;
        this.value = value;
        this.progressTool = progressTool;
        // The description also names both macros; for example, quota only with value "2*3" gives
        // "批量调整定额的工程量表达式为[2*3]".
        StringBuffer sb = new StringBuffer();
        sb.append("批量调整");
        if (applyToListing) {
            sb.append("清单");
        }
        if (applyToQuota) {
            sb.append("定额");
        }
        sb.append("的工程量表达式为[");
        sb.append(value).append("]");
        this.description = sb.toString();
    }

    @Override
    public Result execute() {
        if (this.applyToListing) {
            if (this.cmdModifyListingQty != null) {
                this.cmdModifyListingQty.execute();
            }
            else {
                this.applyExprToListing(this.value);
            }
        }
        if (this.applyToQuota) {
            if (this.cmdModifyQuotaQty != null) {
                this.cmdModifyQuotaQty.execute();
            }
            else {
                this.applyExprToQuota(this.value);
            }
        }
        return Result.ok();
    }

    @Override
    public Result undo() {
        if (this.applyToQuota && this.cmdModifyQuotaQty != null) {
            this.cmdModifyQuotaQty.undo();
        }
        if (this.applyToListing && this.cmdModifyListingQty != null) {
            this.cmdModifyListingQty.undo();
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    private void applyExprToListing(String value) {
        this.cmdModifyListingQty = new MacroCommand(this.description);

        List<UndoableCommand> cmds = new ArrayList<UndoableCommand>();
        for (Listing listing : this.listings) {
            // Each listing gets its own converted expression, so the same input value can yield a
            // different stored expression per item.
            String expr = TransToQtyUtil.transToTotalQtyExprExcludeRadio(listing, value);
            QtyExpressionListingCommand command = new QtyExpressionListingCommand(listing, expr);
            cmds.add(command);
            this.progressTool.updateProgress(1);
        }
        this.cmdModifyListingQty.addCommands(cmds);
        // Executing here is what applies the change on the first run; execute does not call the
        // macro again in that pass.
        this.cmdModifyListingQty.execute();
    }

    private void applyExprToQuota(String value) {

        this.cmdModifyQuotaQty = new MacroCommand(this.description);

        List<UndoableCommand> cmds = new ArrayList<UndoableCommand>();
        for (Quota quota : this.quotas) {
            // Quotas whose quantity is not modifiable get no sub-command and no progress tick.
            if (!QuotaModifyJudgeService.isQtyModifiable(quota)) {
                continue;
            }

            String expr = TransToQtyUtil.transToTotalQtyExprExcludeRadio(quota, value);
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
        // Counts both lists whatever the apply flags are, treating a null or empty list as zero.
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
