/*
 * Copies audited quantities back into the working quantities of listings and quotas as one
 * undoable step. execute reads each item's audit and turns its audited quantity into a string
 * expression. It wraps that in a QtyExpressionListingCommand or QtyExpressionQuotaCommand and runs
 * the child commands. undo calls undo on those same children.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ConvertAudit2BudgetCommand extends UndoableCommand {

    /**
     * 执行审前到预算转换的节点（清单、定额）
     */
    private List<BaseItem> procItems;
    /**
     * 执行清单、定额工程量设置的命令List
     */
    private List<UndoableCommand> qtyCmds;
    /**
     * 执行该命令的描述文字
     */
    private StringBuilder description;

    public ConvertAudit2BudgetCommand(List<BaseItem> baseItems) {
        qtyCmds = new ArrayList<>();
        description = new StringBuilder();
        procItems = baseItems;
        buildDescription();
    }

    @Override
    public Result execute() {
        // The child commands are rebuilt from the current audits on every execute, so a redo uses
        // the values present at that moment.
        qtyCmds.clear();
        procItems.forEach(b -> {
            // Items whose audit is not the matching ListingAudit or QuotaAudit type, and items of
            // any other class, get no child command and are left unchanged.
            if (b instanceof Listing) {
                IAudit audit = ((Listing) b).getAudit();
                if (audit instanceof ListingAudit) {
                    // The audited quantity goes through String.valueOf, so the expression is its
                    // default text form.
                    String qty = String.valueOf(((ListingAudit) audit).getAuditQty());
                    QtyExpressionListingCommand cmdQty = new QtyExpressionListingCommand(((Listing) b), qty);
                    qtyCmds.add(cmdQty);
                }
            } else if (b instanceof Quota) {
                IAudit audit = ((Quota) b).getAudit();
                if (audit instanceof QuotaAudit) {
                    String qty = String.valueOf(((QuotaAudit) audit).getAuditQty());
                    QtyExpressionQuotaCommand cmdQty = new QtyExpressionQuotaCommand(((Quota) b), qty);
                    qtyCmds.add(cmdQty);
                }
            }
        });

        if (!CollectionUtil.isEmpty(qtyCmds)) {
            qtyCmds.forEach(c -> {
                // Each child's Result is ignored, so this command reports success whatever a child
                // returns.
                c.execute();
            });
        }
        return Result.ok();
    }

    private void buildDescription() {
        // Requires a non-empty list, since an empty one reaches procItems.get(0). Example: a
        // single quota named X yields 定额[X]执行审转预.
        if (procItems.size() > 1) {
            description.append("执行清单定额审转预");
        } else {
            BaseItem item = procItems.get(0);
            if (item instanceof Quota) {
                description.append("定额");
                description.append(new StringBuilder().append("[").append(((Quota) item).getName()).append("]").toString());
            } else if (item instanceof Listing) {
                description.append("清单");
                description.append(new StringBuilder().append("[").append(((Listing) item).getName()).append("]").toString());
            }
            description.append("执行审转预");
        }
    }

    @Override
    public String getDescription() {
        return description.toString();
    }

    @Override
    public Result undo() {
        if (!CollectionUtil.isEmpty(qtyCmds)) {
            // Children are undone in the same order they were executed.
            qtyCmds.forEach(c -> {
                c.undo();
            });
        }
        return Result.ok();
    }
}
