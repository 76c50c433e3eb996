/*
 * Undoable change of one quantity expression's position text, built the same way as the rename
 * command. A null expression means a new one, which execute adds to the formula and undo removes.
 * For a quota with a referenced quantity, execute sets the position and then lets the inherited
 * reference command install the expression. undo asks that command to restore the original list.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

public class QtyPositionCommand extends QtyCommonCommand {
	private QtyExpression qtyExpression;
	private String origPosition;
	private String changePosition;
	private boolean isNew;

	public QtyPositionCommand(CostItem item, MultyFormula formula, QtyExpression qtyExpression,
			String newqtyExpressionPosition) {
		super(item, formula);
		if (qtyExpression == null) { // new
			this.isNew = true;
			this.qtyExpression = new QtyExpression();
		} else {
			this.isNew = false;
			this.qtyExpression = qtyExpression;
			// origPosition is recorded only for an existing expression, and undo writes it back
			// only on that non-reference, non-new path.
			this.origPosition = qtyExpression.getPosition();
		}

		this.changePosition = newqtyExpressionPosition;

		this.setQuotaQtyExpr();
	}

	private void setQuotaQtyExpr() {
		if (this.quotaQtyCommand != null) {
			this.quotaQtyCommand.setExpression(this.qtyExpression);
		}

	}

	@Override
	public Result execute() {

		if (this.quotaQtyCommand == null) {
			this.qtyExpression.setPosition(this.changePosition);
			if (isNew) {
				formula.add(this.qtyExpression);
			}
		} else {
			this.qtyExpression.setPosition(this.changePosition);
			this.quotaQtyCommand.execute();
		}

		return Result.ok();
	}

	@Override
	public String getDescription() {
		return String.format("修改工程量表达式的位置【%s】->【%s】",
				StringUtil.getStringWhetherNull(origPosition), StringUtil.getStringWhetherNull(changePosition));
	}

	@Override
	public Result undo() {
		if (this.quotaQtyCommand == null) {
			if (isNew) {
				formula.remove(this.qtyExpression);
			} else {
				this.qtyExpression.setPosition(this.origPosition);
			}
		} else {
			this.quotaQtyCommand.undo();
		}

		return Result.ok();
	}

}
