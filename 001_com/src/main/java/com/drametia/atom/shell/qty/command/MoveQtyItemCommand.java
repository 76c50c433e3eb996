/*
 * Moves one expression row in a formula from one position to another as an undoable step,
 * recalculating the formula after the move and again after undo.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;

public class MoveQtyItemCommand extends QtyCommonCommand {

    /**
     * movePlaceIndex is a position in the list after the row has been taken out, and undo reads
     * the row back from that position.
     */
    int origPlaceIndex, movePlaceIndex; //表达式原位置,移动到的位置

    /**
     * 移动工程量表达式命令
     * @param item 工程量所属工料机或清单等对象
     * @param formula 待移动工程量表达式所属多重表达式
     * @param origPlace 表达式原位置
     * @param movePlace 移动到的位置
     */
    public MoveQtyItemCommand(CostItem item, MultyFormula formula, int origPlace, int movePlace) {
        super(item, formula);
        origPlaceIndex = origPlace;
        movePlaceIndex = movePlace;
    }
    @Override
    public Result execute() {
        // With [a,b,c], origin 0 and target 2: removing a gives [b,c], and inserting at 2 gives
        // [b,c,a]; undo takes index 2 back out and inserts it at 0. The target must lie between 0
        // and the shortened size, or the List insert throws IndexOutOfBoundsException.
        QtyExpression qty = formula.getQtyExpressionList().get(origPlaceIndex);
        formula.getQtyExpressionList().remove(origPlaceIndex);
        formula.getQtyExpressionList().add(movePlaceIndex,qty);
        formula.recalc();
        return Result.ok();
    }

    @Override
    public String getDescription() {
        return "移动计算式行";
    }

    @Override
    public Result undo() {
        QtyExpression qty = formula.getQtyExpressionList().get(movePlaceIndex);
        formula.getQtyExpressionList().remove(movePlaceIndex);
        formula.getQtyExpressionList().add(origPlaceIndex,qty);
        formula.recalc();

        return Result.ok();
    }

}
