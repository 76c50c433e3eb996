/*
 * Sets the calc text of one quantity expression as an undoable step, or adds a new expression when
 * none is given. When the inherited quotaQtyCommand exists, it receives the expression and does
 * the work instead of the formula. In both cases the inherited quota quantity handling runs
 * afterwards.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

/**
 * 工程量计算式命令
 */
public class QtyCalcCommand extends QtyCommonCommand {
    private QtyExpression qtyExpression;                      //工程量对应表达式
    private String origCalc, changeCalc;     //原始计算式,修改后计算式
    /**
     * True when the constructor got null and created a blank expression; execute then adds it to
     * the formula and undo removes it.
     */
    private boolean isNew;

    /**
     * 构造函数
     *
     * @param item                    工程量表达式所属工料机或清单等对象
     * @param formula                 多重表达式
     * @param qtyExpression              工程量表达式对应
     * @param newqtyExpressionCalc 修改后计算串
     */
    public QtyCalcCommand(CostItem item, MultyFormula formula, QtyExpression qtyExpression, String newqtyExpressionCalc) {
        super(item, formula);
        if (qtyExpression == null) {
            this.isNew = true;
            this.qtyExpression = new QtyExpression();
        } else {
            this.isNew = false;
            this.qtyExpression = qtyExpression;
            // The old text is kept only for an existing expression; for a new one origCalc stays
            // null, and getDescription shows it through getStringWhetherNull.
            this.origCalc = qtyExpression.getCalc();
        }
        this.changeCalc = newqtyExpressionCalc;
        setQuotaQtyExpr();
    }

    //将表达式交给定额工程量命令
    private void setQuotaQtyExpr() {
        // Reads the inherited quotaQtyCommand after the super constructor has run; when it is
        // null, nothing is passed on.
        if (quotaQtyCommand != null)
            quotaQtyCommand.setExpression(qtyExpression);
    }

    @Override
    public Result execute() {
        if (this.quotaQtyCommand == null) {
            excuteProValue();
            if (isNew)
                formula.add(qtyExpression);
            calcNotify();
        } else {
            // On the quota path the text is still set on the expression first, but the expression
            // is not added to the formula and calcNotify is not called here.
            excuteProValue();
            this.quotaQtyCommand.execute();
        }
        //处理定额
        executeQuotaQty();
        return Result.ok();
    }

    protected void excuteProValue() {
        qtyExpression.setQtyExpr(changeCalc);
    }

    @Override
    public String getDescription() {
        return String.format("修改工程量表达式的计算式【%s】->【%s】",
                StringUtil.getStringWhetherNull(origCalc),
                StringUtil.getStringWhetherNull(changeCalc));
    }

    @Override
    public Result undo() {
        // On the quota path undo only calls quotaQtyCommand.undo, and undoProValue does not reset
        // the expression's text.
        if (this.quotaQtyCommand == null) {
            if (isNew) {
                formula.remove(qtyExpression);
            } else {
                undoProValue();
            }
            calcNotify();
        } else
            this.quotaQtyCommand.undo();
        //处理定额
        undoQuotaQty();
        return Result.ok();
    }

    protected void undoProValue() {
        qtyExpression.setQtyExpr(origCalc);
    }

    /**
     * Returns the edited expression, including the one created when null was passed in, so callers
     * can reach a newly added row.
     */
    public QtyExpression getQtyExpression() {
        return qtyExpression;
    }
}
