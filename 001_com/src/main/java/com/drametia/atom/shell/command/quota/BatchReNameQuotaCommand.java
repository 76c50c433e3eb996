/*
 * Renames a batch of quotas by wrapping one ModifyQuotaNameCommand for each checked item whose
 * cost item is a Quota. The constructor builds the sub-commands once, and execute and undo run
 * them in the same list order. Both ignore the sub-results and return ok.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.speclisting.QuotaRenameData;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class BatchReNameQuotaCommand extends UndoableCommand {
    private List<QuotaRenameData> checkedItems;
    private List<ModifyQuotaNameCommand> commands;
    public BatchReNameQuotaCommand(List<QuotaRenameData> checkedItems) {
        this.checkedItems=checkedItems;
        initCommand();
    }

    private void initCommand(){
        // Null or empty checkedItems leave an empty list, so execute and undo then do nothing.
        if(CollectionUtil.isEmpty(commands)){
            commands = new ArrayList<>();
        }
        if(CollectionUtil.isEmpty(checkedItems)){
            return;
        }

        for (QuotaRenameData data:checkedItems) {
            if(!(data.getCostItem() instanceof Quota)){
                continue;
            }

            ModifyQuotaNameCommand command = new ModifyQuotaNameCommand((Quota)data.getCostItem(),data.getNewName());
            commands.add(command);
        }
    }


    @Override
    public Result execute() {
        for (ModifyQuotaNameCommand command : commands) {
            command.execute();
        }
        return Result.ok();
    }

    @Override
    public Result undo() {
        // Sub-commands are undone in the same order they were executed, not in reverse.
        for (ModifyQuotaNameCommand command : commands) {
            command.undo();
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "批量设置清单特征值作为定额名称";
    }
}
