/*
 * Removes adjustments from a list of quotas as an undoable command with progress reporting. The
 * selection flag chooses, for each quota, delAdjust on its last index or on index 0. Quotas whose
 * delAdjust throws BusinessException are appended to the caller-supplied errors list. undo calls
 * recycleAdjNoNDoQuotaAdjust for every quota not in errors and then clears that shared list, so
 * the caller sees failures only between execute and undo.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;

import java.util.ArrayList;
import java.util.List;

public class BatchUndoAdjustCommand extends UndoableCommand implements IProgressCommand {
    private IProgressTool progressTool;
    private boolean selection;
    /**
     * Owned by the caller and changed here: execute appends to it and undo clears it.
     */
    private List<Quota> errors;
    private List<QuotaAdjustCommandUtil> adjustUtils = new ArrayList<>();
    private String description;

    /**
     * @param progressTool 进度工具
     * @param selection    true:撤销最后一步换算；false：清空定额【列表】中的换算列表
     * @param errors       记录撤销换算失败的定额
     * @param list         待撤销换算操作的列表
     */
    public BatchUndoAdjustCommand(IProgressTool progressTool, boolean selection, List<Quota> errors, List<Quota> list) {
        this.progressTool = progressTool;
        this.selection = selection;
        this.errors = errors;
        for (Quota item : list) {
            adjustUtils.add(new QuotaAdjustCommandUtil(item));
        }
        // Example: 5 quotas with selection true give 对进行过换算的5条定额撤销最后一步换算.
        description = new StringBuilder("对进行过换算的").append(list.size()).append("条定额").toString();
        if (selection) {
            description += "撤销最后一步换算";
        } else {
            description += "清空换算列表";
        }
    }

    @Override
    public Result execute() {
        if (selection) {
            delLast(errors);
        } else {
            delAll(errors);
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public Result undo() {
        // Progress advances only for quotas that are not skipped.
        for (QuotaAdjustCommandUtil adjUtil : adjustUtils) {
            // 撤销换算失败的 则排除
            if (errors.contains(adjUtil.getQuota())) continue;
            adjUtil.recycleAdjNoNDoQuotaAdjust();
            progressTool.updateProgress(1);
        }
        errors.clear();
        return Result.ok();
    }

    private void delLast(List<Quota> errors) {
        for (QuotaAdjustCommandUtil adjUtil : adjustUtils) {
            Quota item = adjUtil.getQuota();
            try {
                // The last index is the adjustment list size minus one, e.g. index 2 when a quota
                // has three adjustments.
                item.delAdjust(item.getQuotaAdjustList().getAdjList().size() - 1);
            } catch (BusinessException exp) {
                errors.add(item);
            }
            // Advances once per quota whether or not deletion failed, which matches
            // getRedoWorkCount.
            progressTool.updateProgress(1);
        }
    }

    private void delAll(List<Quota> errors) {
        for (QuotaAdjustCommandUtil adjUtil : adjustUtils) {
            Quota item = adjUtil.getQuota();
            try {
                // Index 0 is passed for every quota, whatever the length of its adjustment list.
                item.delAdjust(0);
            } catch (BusinessException exp) {
                errors.add(item);
            }
            progressTool.updateProgress(1);
        }
    }

    public String getRedoTaskName() {
        return "批量撤销换算中…";
    }

    /**
     * One unit of work per quota given at construction.
     */
    public int getRedoWorkCount() {
        return adjustUtils.size();
    }

    public String getUndoTaskName() {
        return "撤销批量撤销换算操作中…";
    }

    public int getUndoWorkCount() {
        return adjustUtils.size();
    }

    @Override
    public void setProgressTool(IProgressTool progressTool) {
        this.progressTool = progressTool;
    }
}
