/*
 * Sets or clears the main-control flag on a batch of listings as an undoable command. It snapshots
 * the mainCtrlItem property through MementoUtil at construction, so undo puts back each listing's
 * own prior value rather than the inverse of isMainItem.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tuple.Tuples;

import java.util.List;

public class BatchSetMainCtrlItemCommand extends UndoableCommand {
    private List<Listing> listings;
    private boolean isMainItem;
    private Tuples<Object, MementoUtil.DynamicMemento> memento;

    public BatchSetMainCtrlItemCommand(List<Listing> listings, boolean isMainItem) {
        this.listings = listings;
        this.isMainItem = isMainItem;
        String fmt = "mainCtrlItem";
        // The snapshot is taken once here and not refreshed in execute, so undo after any number
        // of redos returns to the state seen when the command was built.
        this.memento = MementoUtil.memento(listings, CollectionUtil.createList(fmt));
    }

    @Override
    public Result execute() {
        if (CollectionUtil.isEmpty(listings)) {
            return Result.ok();
        }
        for (Listing item : listings) {
            item.setMainCtrlItem(isMainItem);
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        String info = isMainItem ? "设置" : "取消";
        return "批量" + info + "清单为主要项目";
    }

    @Override
    public Result undo() {
        MementoUtil.restore(this.memento);
        return Result.ok();
    }
}
