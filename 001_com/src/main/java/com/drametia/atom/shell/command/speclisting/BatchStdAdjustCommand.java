/*
 * Applies one standard adjustment expression from StdAdjustDataModel to every wrapped quota as an
 * undoable batch. The constructor prepares one QuotaAdjustCommandUtil per quota. execute adds the
 * adjustment and records quotas that raise BusinessException in failList. undo calls
 * recycleAdjNoNDoQuotaAdjust on each prepared util except those whose quota failed.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.adjust.StdQuotaWrapper;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BatchStdAdjustCommand extends UndoableCommand {
    private List<StdQuotaWrapper> list;
    private StdAdjustDataModel model;
    private List<QuotaAdjustCommandUtil> adjustUtils = new ArrayList<>();
    /**
     * A set, so a quota listed twice that fails counts once in getFailListSize; the count holds
     * after execute and drops to zero after undo.
     */
    private Set<Quota> failList = new HashSet<>();

    public int getFailListSize() {
        return failList.size();
    }

    public BatchStdAdjustCommand(List<StdQuotaWrapper> list, StdAdjustDataModel model) {
        this.list = list;
        this.model = model;
        // 在构造时为每个定额创建换算工具
        if (!CollectionUtil.isEmpty(list)) {
            for (StdQuotaWrapper wrapper : list) {
                adjustUtils.add(new QuotaAdjustCommandUtil(wrapper.getQuota()));
            }
        }
    }

    @Override
    public Result execute() {
        // Every slash in the model's expression becomes a semicolon before it reaches addAdjust,
        // e.g. a/b becomes a;b.
        String expr = model.getExpr().replace("/", ";");
        for (StdQuotaWrapper wrapper : list) {
            Quota quota = wrapper.getQuota();
            // 增加换算失败时重新执行一次换算，并记录失败的定额
            try {
                quota.addAdjust(expr, model.getName(), model.getDispAtQuota());
            }catch (BusinessException ex){
                // On failure the quota's adjustments are recomputed with doAdjust; a second
                // failure is only printed, and the quota is marked failed either way.
                try {

                    quota.doAdjust();
                }catch (BusinessException e){
                    e.printStackTrace();
                }
                failList.add(wrapper.getQuota());
            }
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "批量肯定型换算";
    }

    @Override
    public Result undo() {
        for (QuotaAdjustCommandUtil adjUtil : adjustUtils) {
            // 使用失败的 则排除
            if (failList.contains(adjUtil.getQuota())) continue;
            adjUtil.recycleAdjNoNDoQuotaAdjust();
        }
        failList.clear();
        return Result.ok();
    }
}
