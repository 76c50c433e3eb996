/*
 * Sets rates on cost-table rows across many quotas, taking each rate from a map keyed by row code.
 * For each matching row, execute builds a ModifyCostTabItemRateCommand. When the quota uses a
 * template table and the command asks for it, execute wraps that command in a
 * TemplateCostTabCommand. It then runs the command and keeps it for undo, and undo replays the
 * kept commands' undo and empties the list.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.costtab.CommonCostTabCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemRateCommand;
import com.drametia.atom.shell.command.costtab.TemplateCostTabCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BatchSetRateCommand extends UndoableCommand{
    private static final String description="批量设置子目费率";
    private List<Quota> listQuotas;
    private Map<String,Double> mapRate;
    /**
     * Filled by execute and cleared by undo, so a second undo without another execute does
     * nothing.
     */
    private List<UndoableCommand> listCommand;
    public BatchSetRateCommand(List<Quota> listQuotas,Map<String,Double> mapRate){
        this.listQuotas=listQuotas;
        this.mapRate=mapRate;
        this.listCommand = new ArrayList<UndoableCommand>();

    }

    @Override
    public Result execute() {
        for(Quota quota:listQuotas){
            CostTab costTab = quota.getCostTab();
            boolean isTemplateTab = quota.isTemplateTab();
            List<BaseItem> items = costTab.getChildren();
            // Quotas with an empty or null row list are skipped.
            if(CollectionUtil.isEmpty(items)){
                continue;
            }
            for(BaseItem item:items){
                FlatCalcCostItem flatItem = (FlatCalcCostItem)item;
                // Rows whose code is not in mapRate are left unchanged; for example, with
                // {"A":5.0} and rows A and B, only A gets a command.
                Double input = mapRate.get(flatItem.getCode());
                if(input==null){
                    continue;
                }
                CommonCostTabCommand command = new ModifyCostTabItemRateCommand(flatItem,input);
                // Only template-table quotas whose command reports needing a new cost table are
                // wrapped with the quota and its table.
                if(isTemplateTab && command.needsApplyNewCostTab()){
                    command = new TemplateCostTabCommand(command, quota, (FlatCostTab)costTab);
                }
                command.execute();
                // The command is stored only after it has run, in execution order.
                listCommand.add(command);
            }
        }
        return Result.ok();
    }

    @Override
    public Result undo() {
        if(CollectionUtil.isEmpty(listCommand)){
            return Result.ok();
        }
        for(UndoableCommand command:listCommand){
            // Commands are undone in the order they ran, and their Results are ignored.
            command.undo();
        }
        listCommand.clear();
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return description;
    }

}
