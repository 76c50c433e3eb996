/*
 * Sets a quota's quantity expression from a plain string or a prepared QtyExpression, clears its
 * auto-sum flag, and forces its formula sum ratio to 1. Each constructor snapshots the quota's
 * current expression objects and auto-sum flag. The first undo also snapshots the modified
 * expressions, so a later execute rebuilds them instead of setting the expression again. undo
 * reverses the ratio, then the expressions, then the flag, and recalculates the quantity at the
 * end.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.shell.qty.command.FormulaSumRatioCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改定额工程量表达式command
 */
public class QtyExpressionQuotaCommand extends UndoableCommand {
	
	/** 对应定额 */
	private Quota quota;
	
	/** 当前公式 */
	private String expression;
	
	/** 工程量表达式对象 */
	private QtyExpression qtyExpression;
	
	/** 原是否汇总子目/定额标识 */
	private boolean oriAutoSum;
	
	/** 备份公式 */
	private List<QtyExpression> qtyExpList = new ArrayList<>();
	
	/** 备份定额引用清单工程量 */
	private List<Integer> refQtyIndexList = new ArrayList<>();
	
	/** 定额下重新修改后的公式列表 */
	private List<QtyExpression> modifyQtyExpList;
	
	/** 重新修改后公式中定额引用清单工程量 */
	private List<Integer> modifyRefQtyIndexList = new ArrayList<>();
	
	/** 设置系数的command */
	private FormulaSumRatioCommand sumRatioCmd;
	
	/**
	 * 直接传入最终计算公式的构造函数
	 * @param quota
	 * @param expression
	 */
	public QtyExpressionQuotaCommand(Quota quota, String expression) {
		this.quota = quota;
		this.expression = expression;
		// The flag is captured at construction, so undo restores the state the quota had when this
		// command was built.
		oriAutoSum = quota.isAutoSum();
		backupRefQty(qtyExpList, refQtyIndexList);
	}
	
	/**
	 * 传入工程量表达式对象的构造函数
	 * @param quota
	 * @param qtyExpression
	 */
	public QtyExpressionQuotaCommand(Quota quota, QtyExpression qtyExpression) {
		this.quota = quota;
		this.qtyExpression = qtyExpression;
		oriAutoSum = quota.isAutoSum();
		backupRefQty(qtyExpList, refQtyIndexList);
	}

	/**
	 * 备份定额表达式
	 * @param qtyExpList
	 * @param refQtyIndexList
	 */
	private void backupRefQty(List<QtyExpression> qtyExpList, List<Integer> refQtyIndexList) {
		// Both lists are cleared, then only the expression list is refilled, with references to
		// the formula's objects. refQtyIndexList stays empty here.
		qtyExpList.clear();
		refQtyIndexList.clear();
		MultyFormula formula = quota.getFormula();
		if (formula == null) {
			return;
		}
		List<QtyExpression> expressionList = formula.getQtyExpressionList();
		if (CollectionUtil.isEmpty(expressionList)) {
			return;
		}
		for (int i = 0; i < expressionList.size(); i++) {
			qtyExpList.add(expressionList.get(i));
		}
	}

	@Override
	public Result execute() {
		
		// 1.设置为非汇总子目定额
		quota.setAutoSum(false);
		
		// 2.修改定额公式表达式
		if (modifyQtyExpList != null) { // 重新执行
			
			// On redo, the expression list is swapped back in and the quantity is then
			// recalculated from it explicitly.
			rebuildQtyRef(modifyQtyExpList, modifyRefQtyIndexList);
			
			// 重算定额工程量
			quota.recalcQty();
		} else { // 第1次执行
			
			// A null qtyExpression means the string constructor was used.
			if (qtyExpression == null) {
				quota.setQtyExpr(expression);	
			} else {
				quota.setQtyExpr(qtyExpression);
			}
		}
		
		
		// 3.设置为系数为1
		if (sumRatioCmd == null) {
			// Built once on the first execute and reused, so undo reverts the same ratio change
			// that execute made.
			sumRatioCmd = new FormulaSumRatioCommand(quota, quota.getFormula(), 1d);
		}
		sumRatioCmd.execute();
		
		
		return Result.ok();
	}
	
	@Override
	public Result undo() {

		// 1.还原定额系数
		if (sumRatioCmd != null) {
			sumRatioCmd.undo();
		}
		
		// 2.还原定额工程量表达式
		if (modifyQtyExpList == null) {
			// On the first undo, the post-execute expressions are saved here before the originals
			// are rebuilt.
			modifyQtyExpList = new ArrayList<>();
			backupRefQty(modifyQtyExpList, modifyRefQtyIndexList);
		}
		rebuildQtyRef(qtyExpList, refQtyIndexList);
		
		// 3.还原是否汇总子目状态
		quota.setAutoSum(oriAutoSum);
		
		
		// 重算定额工程量
		quota.recalcQty();
		
		return Result.ok();
	}

	@Override
	public String getDescription() {
		
		String value = expression;
		// When a QtyExpression was given, its text replaces the plain string in the description.
		if(qtyExpression != null) {
			value = qtyExpression.getQtyExpr();
		}		
		
		return String.format("修改定额[%s]的工程量表达式为[%s]", quota.getDispName(), value);
	}
	
	/**
	 * 重新构建定额表达式
	 * @param qtyExpList
	 * @param refQtyIndexList
	 */
	private void rebuildQtyRef(List<QtyExpression> qtyExpList, List<Integer> refQtyIndexList) {
		MultyFormula formula = quota.getFormula();
		if (formula == null) {
			return;
		}
		List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
		// The live expression list is emptied and then refilled in the order given. With no
		// formula, nothing changes.
		if (!CollectionUtil.isEmpty(qtyExpressionList)) {
			qtyExpressionList.clear();
		}
		for (int i = 0; i < qtyExpList.size(); i++) {
			QtyExpression qtyExpression = qtyExpList.get(i);
			formula.add(qtyExpression);
		}
	}
}
