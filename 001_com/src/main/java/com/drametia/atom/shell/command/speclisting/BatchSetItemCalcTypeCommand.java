/*
 * Switches a batch of Listing and Quota items to one CalcType as an undoable command. The
 * constructor takes three snapshots: each item's current CalcType, the price of items currently in
 * CONSULTED_PRICE mode, and the quotas whose reversePrice flag is set. It also builds the history
 * description. execute applies the new type and clears the flagged reversePrice markers, and undo
 * replays the three snapshots, so they must be taken before execute runs, which the constructor
 * ensures.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class BatchSetItemCalcTypeCommand extends UndoableCommand {
    private List<CostItem> items;
    private CalcType calcType;
    /**
     * Original CalcType of each Listing or Quota in items, in list order; items of any other class
     * are neither recorded nor touched by execute or undo.
     */
    private Tuples<CostItem, CalcType> tuples = Tuples.create();
    /**
     * Prices saved only for items that were in CONSULTED_PRICE mode at construction; undo writes
     * them back after restoring the types.
     */
    private Tuples<CostItem, Double> yjBackup = Tuples.create();
    /**
     * Holds only quotas whose reversePrice was true, so every stored value is true; quotas with
     * false need nothing restored.
     */
    private Tuples<CostItem, Boolean> hjBackup = Tuples.create();
    private String description;

    public BatchSetItemCalcTypeCommand(List<CostItem> items, CalcType calcType) {
        this.items = items;
        this.calcType = calcType;
        // Ends up as the label of the last Listing or Quota seen, so a mixed selection is
        // described by its final item's kind; it stays empty if none matched.
        String itemType = "";
        for (CostItem costItem : items) {
            if (costItem instanceof Listing) {
                itemType = "清单";
                Listing listing = (Listing) costItem;
                tuples.add(listing, listing.getCalcType());
                if (listing.getCalcType() == CalcType.CONSULTED_PRICE) {
                    yjBackup.add(listing, listing.getPrice());
                }
            } else if (costItem instanceof Quota) {
                itemType = "定额";
                Quota quota = (Quota) costItem;
                tuples.add(quota, quota.getCalcType());
                if (quota.getCalcType() == CalcType.CONSULTED_PRICE) {
                    yjBackup.add(quota, quota.getPrice());
                }
                if (quota.isReversePrice()) {
                    hjBackup.add(quota, quota.isReversePrice());
                }
            }
        }
        // An empty list takes the else branch and reaches items.get(0), so callers must pass at
        // least one item. Example: two listings give 批量设置清单计价模式为, and one quota named A gives
        // 设置定额【A】计价模式为, each followed by the mode label below.
        if (items.size() > 1) {
            description = new StringBuilder("批量设置").append(itemType).append("计价模式为").toString();
        } else {
            description = new StringBuilder("设置").append(itemType).toString();
            CostItem item = items.get(0);
            if (item instanceof Quota) {
                description += ("【" + ((Quota) item).getName() + "】");
            } else if (item instanceof Listing) {
                description += ("【" + ((Listing) item).getName() + "】");
            }
            description += "计价模式为";
        }
        // A calcType outside these three cases adds no mode label.
        switch (calcType) {
            case TOTAL_PRICE:
                description += "【合价模式】";
                break;
            case UNIT_PRICE:
                description += "【单价模式】";
                break;
            case CONSULTED_PRICE:
                description += "【议价模式】";
                break;
        }
    }

    @Override
    public Result execute() {
        for (CostItem item : items) {
            if (item instanceof Listing) {
                ((Listing) item).setCalcType(calcType);
            } else if (item instanceof Quota) {
                ((Quota) item).setCalcType(calcType);

                // Runs once per Quota in items and each time clears the flag on every backed-up
                // quota, so the end state is the same for any number of quotas.
                for (Tuple<CostItem, Boolean> citm : hjBackup) {
                    // 清除已备份定额的reversePrice标记
                    Quota quota = (Quota) citm.left();
                    quota.setReversePrice(false);
                }
            }
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Result undo() {
        for (Tuple<CostItem, CalcType> citm : tuples) {
            Tuple<CostItem, CalcType> tpl = citm;
            CostItem item = tpl.left();
            CalcType ct = tpl.right();
            if (item instanceof Listing) {
                ((Listing) item).setCalcType(ct);
            } else if (item instanceof Quota) {
                ((Quota) item).setCalcType(ct);
            }
        }
        // Prices are put back after the types, so each consulted-price item ends with both its
        // original mode and its saved price.
        for (Tuple<CostItem, Double> citm : yjBackup) {
            CostItem item = citm.left();
            Double yj = citm.right();
            if (item instanceof Quota) {
                ((Quota) item).setPrice(yj);
            } else if (item instanceof Listing) {
                ((Listing) item).setPrice(yj);
            }
        }
        for (Tuple<CostItem, Boolean> citm : hjBackup) {
            // 恢复定额的reversePrice标记
            Quota quota = (Quota) citm.left();
            Boolean val = citm.right();
            quota.setReversePrice(val);
        }
        return Result.ok();
    }
}
