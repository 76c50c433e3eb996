/*
 * Sets the ZD flag on a material that an earlier material-property command changed, and restores
 * the flag on undo. For a ModifyMatePropInPrjCommand, execute takes the material directly from
 * that command. For a ModifyMatePropCommand, it parses the last replace expression that command
 * stored and searches the active project's material list. The previous flag is recorded on every
 * execute, so a redo records it again.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

/**
 * 修改清单材料信息时，修改暂定属性
 */
public class SLModifyZDCommand extends UndoableCommand {

    private Material material;

    // 暂定材料的原有暂定值
    private boolean oldZD;
    // 暂定新值
    private boolean newZD;

    private UndoableCommand preCommand;

    public SLModifyZDCommand(UndoableCommand preCommand, boolean newZD) {
        this.preCommand = preCommand;
        this.newZD = newZD;
    }

    @Override
    public Result execute() {
        if (preCommand == null) {
            return Result.fail("对象不能为空");
        }
        if (preCommand instanceof ModifyMatePropInPrjCommand) {
            ModifyMatePropInPrjCommand matePropInPrjCommand = (ModifyMatePropInPrjCommand) preCommand;
            this.material = matePropInPrjCommand.getMaterial();
        } else if (preCommand instanceof ModifyMatePropCommand) {
            ModifyMatePropCommand matePropCommand = (ModifyMatePropCommand) preCommand;
            Tuples<Quota, QuotaAdjustList> changedQuotaAdjExprTuple = matePropCommand.getChangedQuotaAdjExprTuple();
            this.material = getNewMate(changedQuotaAdjExprTuple);
        }
        // Any other command type leaves material as set by an earlier execute; on the first run
        // that is null, which fails here.
        if (material == null) {
            return Result.fail("对象不能为空");
        }
        this.oldZD = this.material.isZDItem();
        this.material.setZD(this.newZD);
        return Result.ok();
    }

    /**
     * Looks only at the last quota entry and the last adjust in its list; returns null when either
     * is empty, when the expression does not match REPLACE_MATERIAL_PATTERN, or when no material
     * has the parsed code.
     */
    private Material getNewMate(Tuples<Quota, QuotaAdjustList> changedQuotaAdjExprTuple) {
        if (changedQuotaAdjExprTuple.isEmpty()) return null;
        Tuple<Quota, QuotaAdjustList> tuple = changedQuotaAdjExprTuple.get(changedQuotaAdjExprTuple.size() - 1);
        QuotaAdjustList right = tuple.right();
        List<QuotaAdjust> adjList = right.getAdjList();
        if (CollectionUtil.isEmpty(adjList)) return null;
        QuotaAdjust quotaAdjust = adjList.get(adjList.size() - 1);
        String expr = quotaAdjust.getAdjExpr();
        if (!QuotaAdjustDealer.REPLACE_MATERIAL_PATTERN.matcher(expr).matches()) {
            return null;
        }
        // Takes the text from two characters after the first '|' up to, but not including, the
        // last character; an expression ending in '|:A01_2;' gives 'A01_2'.
        String newCode = expr.substring(expr.indexOf("|") + 2, expr.length() - 1);
        String newSubCode = null;
        int index_subCode;
        // Splits at the first '_', so 'A01_2' becomes code 'A01' and sub-code '2'; without '_' the
        // sub-code stays null.
        if ((index_subCode = newCode.indexOf("_")) >= 0) {
            newSubCode = newCode.substring(index_subCode + 1, newCode.length());
            newCode = newCode.substring(0, index_subCode);
        }
        MaterialList materialList = ProjectViewUtils.getActiveProject().getMaterialList();
        Material mate = materialList.searchMaterial(newCode, newSubCode);
        if (mate != null) return mate;
        return null;
    }

    @Override
    public Result undo() {
        // If execute never resolved a material there is nothing to restore, so undo succeeds
        // without a change.
        if (this.material == null) return Result.ok();
        this.material.setZD(this.oldZD);
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "修改暂定属性";
    }
}
