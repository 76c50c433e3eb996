/*
 * Lets an expression edit go through on a quota whose quantity comes from a reference. On
 * construction it records the quota's auto-sum flag and its current quantity expressions.
 * setExpression must be called before execute. execute turns auto-sum off and makes the given
 * expression the quota's quantity expression. undo refills the formula with the recorded
 * expressions, restores auto-sum and recalculates the quota.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额引用工程量时修改工程量表达式
 *
 * 处理：储存原先的定额工程量表达式，如果修改了工程量那就取消引用关系，撤销时恢复原先的定额工程量表达式
 */
public class RefQtyExprQuotaCommand extends UndoableCommand {

	//定额
	private Quota quota;
	private QtyExpression expression;
	private boolean oriAutoSum;

	private List<QtyExpression> qtyExpList = new ArrayList<>();

	public RefQtyExprQuotaCommand(Quota quota) {
		this.quota = quota;
		this.oriAutoSum = quota.isAutoSum();
		// 备份原先的定额工程量表达式
		this.backupRefQty();
	}

	public void setExpression(QtyExpression expression) {
		this.expression = expression;
	}

	private void backupRefQty() {
		MultyFormula f = this.quota.getFormula();
		if (f == null) {
			return;
		}

		List<QtyExpression> list = f.getQtyExpressionList();

		if (CollectionUtil.isEmpty(list)) {
			return;
		}

		this.qtyExpList = new ArrayList<>();

		// The entries go into a separate list because undo clears the formula's own list before
		// re-adding them; the expression objects themselves are shared, not duplicated.
		for (int i = 0; i < list.size(); i++) {
			this.qtyExpList.add(list.get(i));
		}
	}

	@Override
	public Result execute() {

		this.quota.setAutoSum(false);
		this.quota.setQtyExpr(expression);

		return Result.ok();
	}

	@Override
	public String getDescription() {
		return String
				.format("修改定额[%s]的工程量表达式为[%s]", quota.getDispName(), this.expression.getQtyExpr());
	}

	@Override
	public Result undo() {
		this.rebuildQtyRef();
		this.quota.setAutoSum(this.oriAutoSum);
		this.quota.recalcQty();
		return Result.ok();
	}

	private void rebuildQtyRef() {
		MultyFormula f = this.quota.getFormula();
		if (f == null) {
			return;
		}

		List<QtyExpression> list = f.getQtyExpressionList();

		if (!CollectionUtil.isEmpty(list)) {
			list.clear();
		}

		for (int i = 0; i < this.qtyExpList.size(); i++) {
			QtyExpression qte = this.qtyExpList.get(i);
			f.add(qte);
		}
	}

}
