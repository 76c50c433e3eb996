/*
 * Appends a list of pasted quantity expressions to a formula as one undoable step, or hands the
 * work to the inherited quotaQtyCommand when that is set. The inherited quota quantity handling
 * runs after either path. Undo mirrors execute with the inherited undo helpers.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class PasteExprCommand extends QtyCommonCommand {
    /**
     * Expressions are added in list order by execute and removed one by one by undo, using the
     * same instances both ways.
     */
    private List<QtyExpression> qtyExpList;

    /**
     * 粘贴计算式命令
     *
     * @param item          工程量所属工料机或清单等对象
     * @param formula       多重表达式
     * @param qtyExpList 各工程量表达式实体所构成的列表
     */
    public PasteExprCommand(CostItem item, MultyFormula formula, List<QtyExpression> qtyExpList) {
        super(item, formula);
        this.qtyExpList = qtyExpList;
        setQuotaQtyExpr();
    }

    private void setQuotaQtyExpr() {
    }

    @Override
    public String getDescription() {
        return "粘贴计算式";
    }

    @Override
    public Result execute() {
        processQuotaCmdExe(item);
        if (this.quotaQtyCommand == null) {
            // A null or empty list adds nothing and skips calcNotify, but processQuotaCmdExe and
            // executeQuotaQty still run.
            if (!CollectionUtil.isEmpty(qtyExpList)) {
                for (QtyExpression qtyExpression : qtyExpList) {
                    formula.add(qtyExpression);
                }
                calcNotify();
            }
        } else {
            this.quotaQtyCommand.execute();
        }
        executeQuotaQty();
        return Result.ok();
    }

    @Override
    public Result undo() {
        // Undo calls the inherited undo helpers in the same sequence in which execute calls their
        // execute counterparts.
        processQuotaCmdUndo(item);
        if (this.quotaQtyCommand == null) {
            if (!CollectionUtil.isEmpty(qtyExpList)) {
                for (QtyExpression qtyExpression : qtyExpList) {
                    formula.remove(qtyExpression);
                }
                calcNotify();
            }
        } else {
            this.quotaQtyCommand.undo();
        }
        undoQuotaQty();
        return Result.ok();
    }
}
