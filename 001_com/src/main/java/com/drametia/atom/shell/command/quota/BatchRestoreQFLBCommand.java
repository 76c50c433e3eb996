/*
 * Restores each listed quota's default fee category and recalculates the project, optionally
 * reapplying project rates to non-template quotas. The constructor records each quota's current
 * category and a clone of each non-template quota's cost table. The command must therefore be
 * created before the quotas change. undo puts the categories back and re-syncs rates. It then
 * overwrites the non-template cost tables with the clones, so those saved rows win over the
 * re-synced ones, and recalculates again.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.shell.quota.qflb.QuotaRestorQFLBItem;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

/**批量恢复定额取费类别**/
public class BatchRestoreQFLBCommand extends UndoableCommand {
    private Project project;
    /**
     * When false, sysQuotaRate does nothing and only recalculation runs.
     */
    private boolean isSynQuotaRate;
    private List<QuotaRestorQFLBItem> items;
    //批量恢复定额的取费类别，保存被恢复定额的原始取费类别
    private Tuples<Quota,String> tuples = Tuples.create();
    //备份非模板定额的费用表
    private Tuples<Quota,CostTab> backupCostTabs = Tuples.create();

    public BatchRestoreQFLBCommand(Project project,
                                   List<QuotaRestorQFLBItem> items,
                                   boolean isSynQuotaRate){
        this.project = project;
        this.isSynQuotaRate = isSynQuotaRate;

        this.items = items;
        // The cost tables are backed up whatever isSynQuotaRate is; when a clone fails, the error
        // is only printed and that quota's table is left as it is on undo.
        for (QuotaRestorQFLBItem item:items) {
            Quota quota = item.getQuota();
            tuples.add(quota,quota.getQFLB());
            if(quota.isTemplateTab()){
                continue;
            }
            try {
                backupCostTabs.add(quota,quota.getCostTab().clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public Result execute() {
        List<Quota> selectQuotas = new ArrayList<>();
        for (QuotaRestorQFLBItem item:items) {
            // Each item switches its own quota to the default category before the rates are synced
            // together.
            item.useDefQFLB();
            selectQuotas.add(item.getQuota());
        }

        sysAndCalc(selectQuotas);
        return Result.ok();
    }

    private void sysAndCalc(List<Quota> selectQuotas){
                // Rates must be reapplied before calc so that the recalculation uses the new
                // rates.
                sysQuotaRate(selectQuotas, project);
                project.calc();
    }

    @Override
    public String getDescription() {
        return "批量恢复定额的默认取费类别";
    }

    @Override
    public Result undo() {
        List<Quota> selectQuotas = new ArrayList<>();
        for (Tuple<Quota, String> tuple:tuples) {
            Quota quota = tuple.left();
            quota.setQFLB(tuple.right());
            selectQuotas.add(quota);
        }

        // The re-sync runs under the restored categories; the loop below then replaces
        // non-template tables with their backups.
        sysAndCalc(selectQuotas);

        for (Tuple<Quota,CostTab> backupCostTabTuple:backupCostTabs) {
            Quota quota  = backupCostTabTuple.left(); //除模板之外的费率会进行还原处理
            CostTab backupCostTab = backupCostTabTuple.right();//恢复备份的子目费率

            CostTab costTab = quota.getCostTab();
            // Clearing and assigning copies the backup into the existing table object, so the
            // quota keeps the same table instance.
            costTab.clear();;
            costTab.assign(backupCostTab);
            quota.setCostTab(costTab);
        }
        // A second recalculation is needed because the tables changed after sysAndCalc.
        project.calc();

        return Result.ok();
    }

    /**同步定额费率**/
    private void sysQuotaRate(List<Quota> selectQuotas,Project project){
        // Template quotas are skipped below, so only non-template quotas receive project rates.
        if(!isSynQuotaRate || CollectionUtil.isEmpty(selectQuotas)){
            return;
        }

        for (Quota selectQuota:selectQuotas) {
            //模板定额，取费类别的修改，不影响行费率的自动更新
            if(selectQuota.isTemplateTab()){
                continue;
            }

            RateApplyDealer.getRateApply().applyQuota(
                    project.getCostQuota(), selectQuota, false);
        } //end for
    }

}
