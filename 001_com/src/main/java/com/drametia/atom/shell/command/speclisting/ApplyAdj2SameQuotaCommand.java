/*
 * Copies a template quota's adjustment entries onto a list of matching quotas as one undoable
 * command that reports progress. execute passes each target quota through applyAdjToQuota. That
 * method replaces or extends the target's adjustment list and reruns its adjustment. When the
 * target's expressions then match the recorded template expressions, it also renumbers the target
 * to the template's adjustment number. If any target was renumbered, the template is marked once
 * afterwards, and undo works through one QuotaAdjustCommandUtil per target built in the
 * constructor.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用换算到相同定额命令
 */
public class ApplyAdj2SameQuotaCommand extends UndoableCommand implements IProgressCommand {

    private IProgressTool progressTool;

    private Quota quota;

    private List<Quota> quotaList; // 相同定额列表

    private List<QuotaAdjust> adjList;

    private List<String> oldQAdjExprs; // 模板定额原有的参数值表达式

    private boolean append; // 追加（true）还是完全覆盖（false）

    /**
     * One helper per target quota, in quotaList order; undo calls recycleAdjNoNDoQuotaAdjust on
     * each of them.
     */
    private List<QuotaAdjustCommandUtil> adjustUtils = new ArrayList<QuotaAdjustCommandUtil>();

    public ApplyAdj2SameQuotaCommand(IProgressTool progressTool, Quota quota, List<Quota> quotaList,
                                     List<QuotaAdjust> adjList, List<String> oldQAdjExprs, boolean append) {
        this.progressTool = progressTool;
        this.quota = quota;
        this.quotaList = quotaList;
        this.adjList = adjList;
        this.oldQAdjExprs = oldQAdjExprs;
        this.append = append;
        // The helpers are built here rather than in execute, so each one is made from its target
        // before execute changes that target.
        for (Quota q : this.quotaList) {
            this.adjustUtils.add(new QuotaAdjustCommandUtil(q));
        }
    }

    @Override
    public Result execute() {
        boolean needMarkDupe = false;
        for (Quota q : quotaList) {
            // The template's current adjustNo is read on every pass and handed to each target as
            // the number to adopt; needMarkDupe latches true once any target reports a match.
            if (this.applyAdjToQuota(adjList, q, this.oldQAdjExprs, quota.getQuotaAdjustList().getAdjustNo())) {
                needMarkDupe = true;
            }
        }
        if (needMarkDupe) {
            quota.markDupeAdjNo();
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("应用定额[").append(quota.getDispName()).append("]的换算到相同定额");
        return sb.toString();
    }

    @Override
    public Result undo() {
        for (QuotaAdjustCommandUtil util : this.adjustUtils) {
            util.recycleAdjNoNDoQuotaAdjust();
        }
        return Result.ok();
    }

    /**
     * 应用换算到定额
     * 
     * @param adjList 换算列表
     * @param quota 定额
     * @param adjExprs 定额换算表达式
     * @param newAdjustNo 新的定额换算版本序号
     * @return 是否需要标记相同定额的换算序号
     */
    private boolean applyAdjToQuota(List<QuotaAdjust> adjList, Quota quota, List<String> adjExprs, int newAdjustNo) {
        // Here quota and adjList are the parameters, so quota is the target being changed, not the
        // template field.
        QuotaAdjustList list = this.getQuotaAdjustList(quota);
        boolean needMarkDupe = false;
        List<QuotaAdjust> adjusts = list.getAdjList();
        // Attaching the list matters when getQuotaAdjustList created a new one, since the target
        // had none before.
        quota.setQuotaAdjustList(list);
        for (QuotaAdjust adj : adjList) {
            try {
                // Targets get clones, not the template's own adjust objects; an entry whose clone
                // fails is skipped after its trace is printed.
                adjusts.add(adj.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        try {
            quota.doAdjust();
            // Renumbering is only tried when template expressions were recorded and the target's
            // list reports an adjustNo above zero.
            if (adjExprs.size() > 0 && quota.getQuotaAdjustList().getAdjustNo() > 0) {
                // 判断换算参数值是否有变化
                List<QuotaAdjust> qaList = quota.getQuotaAdjustList().getAdjList();
                // Lists are compared position by position with null-safe equality. For example,
                // recorded ["a", null] against target ["a", null] stays true, while ["a", "b"]
                // stops false at index 1, and any size difference is false at once.
                boolean changeAdjNo = qaList.size() == adjExprs.size();
                if (changeAdjNo) {
                    for (int cnt = 0; cnt < adjExprs.size(); cnt++) {
                        String adjExpr = adjExprs.get(cnt);
                        if (adjExpr == null) {
                            changeAdjNo = (qaList.get(cnt).getAdjExpr() == null);
                        }
                        else {
                            changeAdjNo = adjExpr.equals(qaList.get(cnt).getAdjExpr());
                        }

                        if (!changeAdjNo) {
                            break;
                        }
                    }
                }

                if (changeAdjNo) {
                    needMarkDupe = true;
                    quota.changeAdjNoToDupeNo(newAdjustNo);
                }
            }
        } catch (BusinessException e) {
            // A BusinessException from doAdjust or from renumbering is printed and swallowed, so
            // the loop in execute goes on to the next target.
            e.printStackTrace();
        }
        // Exactly one tick per target, whatever the outcome, which matches getRedoWorkCount.
        this.progressTool.updateProgress(1);
        return needMarkDupe;
    }

    private QuotaAdjustList getQuotaAdjustList(Quota quota) {
        QuotaAdjustList list = quota.getQuotaAdjustList();
        if (list == null) {
            list = new QuotaAdjustList();
        }
        else if (!this.append) { // 清空原有的定额换算
            list.getAdjList().clear();
        }
        return list;
    }

    public String getRedoTaskName() {
        return "应用定额换算中…";
    }

    public int getRedoWorkCount() {
        return quotaList.size();
    }

    public String getUndoTaskName() {
        return "撤销应用定额换算中…";
    }

    public int getUndoWorkCount() {
        return quotaList.size();
    }

    @Override
    public void setProgressTool(IProgressTool tool) {
        this.progressTool = tool;
    }

}
