/*
 * Undoable change of the sum text of one quantity expression. Unlike the name and position
 * commands, it also recalculates and drives quota linkage. execute clears the quota's auto-sum and
 * sets the sum. It then either adds a new expression and recalculates, or delegates to the
 * reference command. Finally it runs executeQuotaQty so the child quotas of a listing follow the
 * new total. undo reverses each of these steps and then undoQuotaQty.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;

public class QtySumExprCommand extends QtyCommonCommand {
	private QtyExpression qtyExpression;
	private String origCalc;
	private String changeCalc;
	private boolean isNew;
	/**
	 * Holds the same formula object that was passed to the base constructor; the methods of this
	 * class use this field.
	 */
	private MultyFormula formula;

	public QtySumExprCommand(CostItem item, MultyFormula formula, QtyExpression qtyExpression,
			String newqtyExpressionCalc) {
		super(item, formula);
		if (qtyExpression == null) { // new
			this.isNew = true;
			this.qtyExpression = new QtyExpression();
		} else {
			this.isNew = false;
			this.qtyExpression = qtyExpression;
			this.origCalc = qtyExpression.getSum();
		}

		this.changeCalc = newqtyExpressionCalc;
		this.formula = formula;
		this.setQuotaQtyExpr();
	}

	private void setQuotaQtyExpr() {
		if (this.quotaQtyCommand != null) {
			this.quotaQtyCommand.setExpression(this.qtyExpression);
		}

	}

	@Override
	public Result execute() {
		this.processQuotaCmdExe(item);
		if (this.quotaQtyCommand == null) {
			this.setSumValue();
			if (isNew) {
				formula.add(this.qtyExpression);
			}
			this.calcNotify();
		} else {
			this.setSumValue();
			this.quotaQtyCommand.execute();
		}

		this.executeQuotaQty();
		return Result.ok();
	}

	private void setSumValue() {
		this.qtyExpression.setSum(this.changeCalc);
	}

	@Override
	public String getDescription() {
		return String.format("修改工程量表达式的数量【%s】->【%s】",
				StringUtil.getStringWhetherNull(this.getExprValue(origCalc) + ""),
				StringUtil.getStringWhetherNull(this.getExprValue(changeCalc) + ""));
	}

	/**
	 * "QDL" is shown unchanged; any other text is evaluated, and the double goes through its
	 * string form into BigDecimal. Trailing zeros are stripped, so 12.0 displays as "12" and 2.50
	 * as "2.5", without exponent notation.
	 */
	private String getExprValue(String calc) {
		if (StringUtil.sameStr(calc, "QDL")) {
			return calc;
		}

		//解决iee754的问题
		BigDecimal bd = new BigDecimal(this.getValue(calc) + "");//从double构造会有误差  new BigDecimal(11/3d);
		String disStr = bd.stripTrailingZeros().toPlainString();//去零
		return disStr;
	}

	/**
	 * 取指定表达式中的值4舍5入到小数后7位
	 */
	private double getValue(String calc) {
		Expression expression = new Expression();
		expression.setExpr(calc);

		expression.roundCalc(null, -7);
		return expression.getValue();
	}

	@Override
	public Result undo() {
		this.processQuotaCmdUndo(item);
		if (this.quotaQtyCommand == null) {
			if (isNew) {
				formula.remove(this.qtyExpression);
			} else {
				this.qtyExpression.setSum(this.origCalc);
			}
			this.calcNotify();
		} else {
			this.quotaQtyCommand.undo();
		}
		this.undoQuotaQty();
		return Result.ok();
	}

}
