/*
 * Replaces one material with another across the quotas that the chosen apply range reaches, and
 * makes the change undoable by saving copies of each affected quota's adjust list. The first
 * execute builds one adjust expression per quota through the handler, saves clones of the quotas'
 * current lists, runs the expressions, then saves clones of the resulting lists. Later executes
 * and undo never rebuild expressions; each reinstalls one of the two saved copy sets and re-runs
 * every listed quota's adjustment.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

/**
 * 材料新旧代换的命令对象
 */
public class ReplaceMateByRangeCommand extends UndoableCommand {

    //要替换的旧材料
    private Material oldMate;
    //新材料
    private Material newMate;
    //费用项
    private BaseItem curItem;

    private String description;
    //原始的材料替换表达式（包含范围）
    private Tuples<Quota, QuotaAdjustList> origQuotaAdjExprTuple;
    //更改后的材料替换表达式（包含范围）
    private Tuples<Quota, QuotaAdjustList> changedQuotaAdjExprTuple;

    private ModifyMaterialHandler handler;
    //是否同时修改包含此材料的BCP材料
    private boolean changeBCPContent;

    //应用范围
    private ApplyRange range;

    /**
     * Reads the cost item, both materials and the apply range from the config, and no quota is
     * touched until execute; setDescription reads both material names, so the config must supply
     * both materials.
     */
    public ReplaceMateByRangeCommand(MaterialConfig config) {
        this.curItem = config.getCostItem();
        this.oldMate = config.getMate();
        this.newMate = config.getNewMate();

        this.handler = new ModifyMaterialHandler();

        // Starts empty and is filled only by the first execute, because later executes return
        // early through the stored changed list; an undo before any execute therefore changes
        // nothing.
        this.origQuotaAdjExprTuple = Tuples.create();
        this.range = config.getRange();

        setDescription();
    }

    private void setDescription() {
        this.description = new StringBuilder("替换材料").append(this.oldMate.getName()).append("为")
                .append(this.newMate.getName()).toString();
    }

    @Override
    public Result execute() {
        //校验数据合法性
        if (this.curItem == null || this.oldMate == null) {
            return Result.fail("材料不存在，修改失败！");
        }
        //再次执行时，直接设置之前保存的调整列表
        if (this.changedQuotaAdjExprTuple != null) {
            return setNewQuotasAdjust(changedQuotaAdjExprTuple);
        }

        Tuples<Quota, String> quotaAdjExprTuple = Tuples.create();
        // The root path and the contents that reference the old material go to genQuotaAdjExpr,
        // which picks the quotas and returns one expression string per quota.
        String rootPath = this.handler.getRootIdPath(this.curItem, this.range);
        //获取旧材料的引用关系
        List<Content> contentList = this.handler.getContents(this.oldMate.getObserverList());
        //获取需要替换的Quotas
        quotaAdjExprTuple = this.handler.genQuotaAdjExpr(this.oldMate, this.newMate, this.curItem, contentList, rootPath, this.changeBCPContent);

        //Persists the quota adjust list information for later undo.
        backupQuotaAdjExprTuple(this.origQuotaAdjExprTuple, quotaAdjExprTuple);

        //Run the quota adjust expression immediately after stored
        this.handler.runQuotaAdjusts(quotaAdjExprTuple);

        //Here we keep the changed quota adjustment list, and try to use it for later execution
        //so that it doesn't need to computed again.
        this.changedQuotaAdjExprTuple = Tuples.create();
        // Runs after runQuotaAdjusts, so these clones hold each quota's adjust list with the
        // replacement already applied, and a later execute reinstalls them as redo.
        backupQuotaAdjExprTuple(this.changedQuotaAdjExprTuple, quotaAdjExprTuple);
        return Result.ok();
    }

    /**
     * Pairs each quota in the expression tuple with a clone of its adjust list as it stands at
     * call time; the expression strings themselves are not kept.
     */
    private void backupQuotaAdjExprTuple(Tuples<Quota, QuotaAdjustList> quotaAdjListTuple,
                                         Tuples<Quota, String> quotaAdjExprTuple) {
        for (Tuple<Quota, String> tuple : quotaAdjExprTuple) {
            Quota quota = tuple.left();
            quotaAdjListTuple.add(quota, backup(quota.getQuotaAdjustList()));
        }
    }

    /**
     * Returns null for a null list; if clone throws, the stack trace is printed and null is
     * returned, so a saved entry can hold null.
     */
    private QuotaAdjustList backup(QuotaAdjustList quotaAdjustList) {
        if (quotaAdjustList == null) {
            return null;
        }
        QuotaAdjustList result = null;
        try {
            result = quotaAdjustList.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getDescription() {
        if (StringUtil.isStringEmptyOrNull(description)) {
            description = "修改材料";
        }
        return description;
    }

    @Override
    public Result undo() {
        //校验数据合法性
        if (this.curItem == null || this.oldMate == null) {
            return Result.fail("材料不存在，修改失败！");
        }

        return setNewQuotasAdjust(this.origQuotaAdjExprTuple);
    }

    /**
     * The Result of each doSetQuotaAdjust is not checked, so one quota failing does not stop the
     * rest and this method always returns ok.
     */
    private Result setNewQuotasAdjust(Tuples<Quota, QuotaAdjustList> quotaAdjListTuple) {
        //Directly set the pre-computed Quota adjust list.
        for (Tuple<Quota, QuotaAdjustList> tuple : quotaAdjListTuple) {
            doSetQuotaAdjust(tuple.left(), tuple.right());
        }
        return Result.ok();
    }

    private Result doSetQuotaAdjust(Quota quota, QuotaAdjustList quotaAdjustList) {
        //Clone the adjust list so that when the undo or redo adjust expression executed again
        //we don't merge the adjust expression with the same one.
        quota.setQuotaAdjustList(backup(quotaAdjustList));
        // doAdjust recomputes the quota from the list just installed; a BusinessException is
        // printed and becomes a failed Result carrying its message.
        try {
            quota.doAdjust();
        } catch (BusinessException e) {
            e.printStackTrace();
            return Result.fail(e.getMessage());
        }
        return Result.ok();
    }
}
