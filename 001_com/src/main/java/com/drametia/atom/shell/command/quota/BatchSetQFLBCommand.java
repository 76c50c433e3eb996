/*
 * Sets one fee category on a list of quotas and recalculates the project. When
 * updateNoTemplateQuotaRate is true, it also reapplies project rates to non-template quotas. The
 * constructor saves each quota's old category and, only when that flag is on, a clone of each
 * non-template quota's cost table. undo restores both before recalculating.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

/**
 * 批量设置定额取费类别命令
 */
public class BatchSetQFLBCommand extends UndoableCommand {
    private Project project;
    private String newQFLB;
    private boolean updateNoTemplateQuotaRate;
    //批量设置的定额取费类别，保存被设置的定额
    private List<Quota> items;
    //批量设置取费类别命令保存被设置的定额的原始取费类别
    private Tuples<Quota,String> tuples = Tuples.create();
    //备份非模板定额的费用表
    private Tuples<Quota,CostTab> backupCostTabs = Tuples.create();

    public BatchSetQFLBCommand(Project project, List<Quota> items, String newQFLB, boolean updateNoTemplateQuotaRate) {
        this.project = project;
        this.newQFLB = newQFLB;
        this.items = items;
        this.updateNoTemplateQuotaRate = updateNoTemplateQuotaRate;
        // Backups are taken only when rates will change, so undo restores tables only for those
        // quotas.
        for (Quota quota:items) {
            tuples.add(quota,quota.getQFLB());
            if(!updateNoTemplateQuotaRate){
                continue;
            }else if(quota.isTemplateTab()){
                continue;
            }
            try {
                backupCostTabs.add(quota,quota.getCostTab().clone());
            } catch (CloneNotSupportedException e) {
                // If a clone fails, that quota has no backup, and its table keeps the re-applied
                // rates after undo.
                e.printStackTrace();
            }
        }
    }

    @Override
    public Result execute() {
        for (Quota quota:items) {
            quota.setQFLB(newQFLB);
        }

        if(updateNoTemplateQuotaRate){
            sysNoTemplateQuotaRate();
        }

        // Recalculation runs even when no rates were reapplied, so that the category change takes
        // effect.
        project.calc();
        return Result.ok();
    }

    @Override
    public String getDescription() {
        // A single-quota batch gets the singular description; null or larger lists get the batch
        // text.
        if(items!=null&& items.size()==1){
            return "修改定额取费类别";
        }else{
            return "批量修改定额的取费类别";
        }
    }

    @Override
    public Result undo() {
        for (Tuple<Quota, String> tuple:tuples) {
            Quota quota = tuple.left();
            quota.setQFLB(tuple.right());
        }

        // Mirrors the constructor's flag, since backups exist only when it is true.
        if(updateNoTemplateQuotaRate) {
            for (Tuple<Quota, CostTab> backupCostTabTuple : backupCostTabs) {
                Quota quota = backupCostTabTuple.left();
                CostTab backupCostTab = backupCostTabTuple.right();
                CostTab costTab = quota.getCostTab();
                // Clear then assign keeps the quota's existing table object and replaces its rows
                // with the saved ones.
                costTab.clear();
                costTab.assign(backupCostTab);
                quota.setCostTab(costTab);
            }
        }
        project.calc();
        return Result.ok();
    }

    /**处理非模板定额取费类别的变化的费率**/
    private void sysNoTemplateQuotaRate(){
        // Template quotas are skipped because a category change does not update their row rates.
        if(CollectionUtil.isEmpty(items)){
            return;
        }

        for (Quota selectQuota:items) {
            //模板定额，取费类别的修改，不影响行费率的自动更新
            if(selectQuota.isTemplateTab()){
                continue;
            }

            RateApplyDealer.getRateApply().applyQuota(
                    project.getCostQuota(), selectQuota, false);
        } //end for
    }
}
