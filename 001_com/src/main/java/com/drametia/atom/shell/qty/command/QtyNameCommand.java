/*
 * Undoable rename of one quantity expression. Passing null creates a new expression, which execute
 * adds to the formula and undo removes. When the item is a quota with a referenced quantity, the
 * expression is handed to the inherited reference command. After setting the name, execute
 * delegates to that command, which replaces the quota's expressions. undo then lets it rebuild the
 * original list rather than editing the name in place.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

public class QtyNameCommand extends QtyCommonCommand {
	private QtyExpression qtyExpression;
	private String origName;
	private String changeName;
	private boolean isNew;

	public QtyNameCommand(CostItem item, MultyFormula formula, QtyExpression qtyExpression,
			String newqtyExpressionName) {
		super(item, formula);
		if (qtyExpression == null) { // new
			this.isNew = true;
			this.qtyExpression = new QtyExpression();
		} else {
			this.isNew = false;
			this.qtyExpression = qtyExpression;
			this.origName = qtyExpression.getName();
		}

		this.changeName = newqtyExpressionName;

		// This runs after the branch above so the reference command receives the expression
		// actually edited, including a newly created one.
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
			this.qtyExpression.setName(this.changeName);
			if (isNew) {
				formula.add(this.qtyExpression);
			}
		} else {
			this.qtyExpression.setName(this.changeName);
			this.quotaQtyCommand.execute();
		}

		return Result.ok();
	}

	@Override
	public String getDescription() {
		return String.format("修改工程量表达式的名称【%s】->【%s】",
				StringUtil.getStringWhetherNull(origName), StringUtil.getStringWhetherNull(changeName));
	}

	@Override
	public Result undo() {
		if (this.quotaQtyCommand == null) {
			if (isNew) {
				formula.remove(this.qtyExpression);
			} else {
				this.qtyExpression.setName(this.origName);
			}
		} else {
			this.quotaQtyCommand.undo();
		}

		return Result.ok();
	}

}
