/*
 * Changes one material property, chosen by a short code, over a range, and records the effect as
 * per-quota adjust lists so it can be replayed or reverted. The first execute asks the material
 * handler for quota adjustments, built from a MaterialModifyInfo when one is set and otherwise
 * from prop and value. It then clones each affected quota's adjust list before and after running
 * them. Later executes reapply the after-set and undo reapplies the before-set, each time
 * re-running the quota's adjust.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/**
 * 材料属性修改
 *
 */
public class ModifyMatePropCommand extends UndoableCommand {
    private Material material;
    private BaseItem curItem;
    private MaterialModifyInfo info;
    private String newPropValue;
    private String description;
    /**
     * Pre-change lists per quota, filled only during the first execute and read by undo.
     */
    private Tuples<Quota, QuotaAdjustList> origQuotaAdjExprTuple;
    /**
     * Post-change lists; null until the first execute completes, which marks the command as
     * already run.
     */
    private Tuples<Quota, QuotaAdjustList> changedQuotaAdjExprTuple;

    private ModifyContentHandler contentHandler;

    private ApplyRange range;

    private boolean changeBCPContent;

    private String prop;

    public void setRange(ApplyRange range) {
        this.range = range;
    }

    public void setAppToBCP(boolean appToBCP) {
        this.changeBCPContent = appToBCP;
    }

    public void setInfo(MaterialModifyInfo info) {
        this.info = info;
    }

    /**
     * The description is built here from the material's current value, so it shows the pre-change
     * value only when setProp runs before execute.
     */
    public void setProp(String prop) {
        if ("rcj".equals(prop)) {
        }
        setDescription(prop);
        this.prop = prop;
    }

    /**
     * 定额材料属性修改
     */
    public ModifyMatePropCommand(BaseItem curItem, Material newMate, String expectValue) {
        this.curItem = curItem;
        this.material = newMate;
        this.newPropValue = expectValue;
        contentHandler = new ModifyContentHandler();
        origQuotaAdjExprTuple = Tuples.create();
    }

    /**
     * Codes are mc name, gg spec, dw unit, jg price, rcj type (shown as text), gf supplier; any
     * other code leaves description unchanged, and getDescription then falls back to the generic
     * text.
     */
    private void setDescription(String prop) {
        if ("mc".equals(prop)) {
            description = String.format("修改材料%s【%s】->【%s】", "名称", StringUtil.getStringWhetherNull(material.getName()), StringUtil.getStringWhetherNull(newPropValue));
        } else if ("gg".equals(prop)) {
            description = String.format("修改材料%s【%s】->【%s】", "规格", StringUtil.getStringWhetherNull(material.getMspec()), StringUtil.getStringWhetherNull(newPropValue));
        } else if ("dw".equals(prop)) {
            description = String.format("修改材料%s【%s】->【%s】", "单位", StringUtil.getStringWhetherNull(material.getCalcUnit()), StringUtil.getStringWhetherNull(newPropValue));
        } else if ("jg".equals(prop)) {
            description = String.format("修改材料%s【%s】->【%s】", "单价", material.getMarketPrice(), newPropValue);
        } else if ("rcj".equals(prop)) {
            description = String.format("修改材料%s【%s】->【%s】", "类型", MaterialTypeUtil.getTypeText(material.getRCJType()), newPropValue);
        } else if ("gf".equals(prop)) {
            description = String.format("修改材料%s【%s】->【%s】", "供方", material.getMateProvName(), newPropValue);
        }
    }

    @Override
    public Result execute() {
        if ((null == curItem) || (null == material)) {
            return Result.fail("材料不存在，修改失败！");
        }
        // Redo path: replays the stored after-change lists instead of asking the handler again, so
        // the result matches the first run.
        if (changedQuotaAdjExprTuple != null) {
            return setNewQuotasAdjust(changedQuotaAdjExprTuple);
        }
        Tuples<Quota, String> quotaAdjExprTuple = Tuples.create();
        if (info != null) {
            quotaAdjExprTuple = contentHandler.getMateHandler().genRangeMatePropAdjusts(material, curItem, range, changeBCPContent, info);
            // The before-snapshot is taken ahead of runQuotaAdjusts, which alters the quotas'
            // lists.
            backupQuotaAdjExprTuple(origQuotaAdjExprTuple, quotaAdjExprTuple);
            contentHandler.getMateHandler().runQuotaAdjusts(quotaAdjExprTuple);
            // Only the info path registers the info's modify code, on the material's root cast to
            // Project.
            MateCodeUtil.registerExtraNumber((Project) material.getRoot(), info.getModifyCode());
        } else {
            quotaAdjExprTuple = contentHandler.getMateHandler().modifyRangeOtherMate(material, curItem, prop, newPropValue, range, changeBCPContent);
            backupQuotaAdjExprTuple(origQuotaAdjExprTuple, quotaAdjExprTuple);
            contentHandler.getMateHandler().runQuotaAdjusts(quotaAdjExprTuple);
        }
        // Cloned after the run from the same quotas, so it holds each list as the adjustments left
        // it.
        changedQuotaAdjExprTuple = Tuples.create();
        backupQuotaAdjExprTuple(changedQuotaAdjExprTuple, quotaAdjExprTuple);

        return Result.ok();
    }

    /**
     * Only the quota of each pair is used; its adjust string is ignored and the quota's current
     * list is cloned.
     */
    private void backupQuotaAdjExprTuple(Tuples<Quota, QuotaAdjustList> quotaAdjListTuple,
                                         Tuples<Quota, String> quotaAdjExprTuple) {
        for (Tuple<Quota, String> tuple : quotaAdjExprTuple) {
            Quota quota = tuple.left();
            quotaAdjListTuple.add(quota, backup(quota.getQuotaAdjustList()));
        }
    }

    private QuotaAdjustList backup(QuotaAdjustList quotaAdjustList) {
        // A null list yields a null entry, as does a failed clone, so replay then sets that
        // quota's list to null.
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
            this.description = "修改材料";
        }
        return description;
    }

    @Override
    public Result undo() {
        if ((null == curItem) || (null == material)) {
            return Result.fail("材料不存在，修改失败！");
        }
        // undo before any execute finds the before-set empty and changes nothing.
        return setNewQuotasAdjust(origQuotaAdjExprTuple);
    }

    private Result setNewQuotasAdjust(Tuples<Quota, QuotaAdjustList> quotaAdjListTuple) {
        // Pairs are applied in stored order; each pair's Result is dropped and ok is returned once
        // the loop ends.
        for (Tuple<Quota, QuotaAdjustList> tuple : quotaAdjListTuple) {
            doSetQuotaAdjust(tuple.left(), tuple.right());
        }
        return Result.ok();
    }

    private Result doSetQuotaAdjust(Quota quota, QuotaAdjustList quotaAdjustList) {
        // A fresh clone is set so the stored snapshot is never shared with the quota and stays
        // intact for later replays.
        quota.setQuotaAdjustList(backup(quotaAdjustList));
        try {
            quota.doAdjust();
        } catch (BusinessException e) {
            e.printStackTrace();
            // A BusinessException from doAdjust is printed and turned into a fail Result carrying
            // its message.
            return Result.fail(e.getMessage());
        }
        return Result.ok();
    }


    public Tuples<Quota, QuotaAdjustList> getChangedQuotaAdjExprTuple() {
        return changedQuotaAdjExprTuple;
    }
}
