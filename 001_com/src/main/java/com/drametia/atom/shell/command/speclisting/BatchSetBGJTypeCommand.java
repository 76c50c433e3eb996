/*
 * Sets one BGJType on a list of quotas and restores each quota's previous type on undo. The
 * constructor records every quota's current type as a quota/type pair and builds the description
 * before execution. Undo therefore returns the values held when the command was created.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.BGJType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;

public class BatchSetBGJTypeCommand extends UndoableCommand {

    private List <Quota> items;
    private BGJType bgjType;

    /**
     * Holds each quota paired with its type from before execution, in list order. It stays empty
     * when the list is empty.
     */
    private Tuples <Quota, BGJType> tuples = Tuples.create();
    private String description;

    public BatchSetBGJTypeCommand(List<Quota> items, BGJType bgjType) {
        this.items = items;
        this.bgjType = bgjType;
        backupData();
        setDescription();
    }

    private void setDescription() {
        // With more than one quota the description is generic; with exactly one it names that
        // quota.
        if (items.size() > 1) {
            description = "批量设置定额包干类别为";
        }
        else {
            description = "设置定额";
            Quota item = items.get(0);
            description += "【"+item.getName()+"】包干类别为";
        }
        // Only the three listed constants add a bracketed label to the description; any other type
        // leaves it ending with the prefix alone.
        switch (bgjType) {
            case BGJ_NONE:
                description += "【无】";
                break;
            case BGJ_BJFJS:
                description += "【不计费计税】";
                break;
            case BGF_BJFBJS:
                description += "【不计费不计税】";
                break;
            default:
                break;
        }
    }

    private void backupData() {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (Quota quota : items) {
            BGJType oldBgjType = quota.getBgjType();
            tuples.add(quota, oldBgjType);
        }
    }

    @Override
    public Result execute() {
        if (CollectionUtil.isEmpty(items)) {
            return Result.ok();
        }
        for (Quota quota : items) {
            quota.setBgjType(bgjType);
        }
        return Result.ok();
    }

    @Override
    public Result undo() {
        if (tuples == null || tuples.isEmpty()) {
            return Result.ok();
        }
        Iterator items = tuples.iterator();
        while (items.hasNext()) {
            Tuple<Quota, BGJType> tuple = (Tuple <Quota, BGJType>) items.next();
            Quota quota = tuple.left();
            BGJType oldBgjType = tuple.right();
            quota.setBgjType(oldBgjType);
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return description;
    }


}
