/*
 * Base for undoable edits to a cost item's quantity formula; it keeps the state that subclasses
 * need to apply and reverse one change. The constructor snapshots state before any edit. For a
 * quota with a referenced quantity, it creates a RefQtyExprQuotaCommand. It also stores the
 * quota's auto-sum flag, and the listing's current quantity. After a subclass has changed a
 * listing's formula, executeQuotaQty picks a linkage strategy for each child quota, queues
 * QtyExpressionQuotaCommand objects in commands and runs them. undoQuotaQty reverses them.
 * processQuotaCmdExe and processQuotaCmdUndo clear and restore a quota's auto-sum flag around an
 * edit.
 */
package com.drametia.atom.shell.qty.command;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.shell.command.speclisting.QtyExpressionQuotaCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class QtyCommonCommand extends UndoableCommand {
	// 单项清单
	protected CostItem item;
	// 公式对象
	protected MultyFormula formula;
	//处理引用工程量是否能修改运算
	protected RefQtyExprQuotaCommand quotaQtyCommand;
	// 定额工程量联动命令
	protected List<UndoableCommand> commands = new ArrayList<UndoableCommand>();

	//公式是否自动计算,备份
	protected boolean oldAutoSum;

	//清单原工程量,每次公式变化都需要比较清单工程量,保存旧的工程量
	private double oldQty;

	//定额是否参与工程量联动
	private boolean allowSync = false;
	//异单位是否参与工程量联动
	private boolean allowSyncDifUnit = false;

	public QtyCommonCommand(CostItem item, MultyFormula formula) {
		this.item = item;
		this.formula = formula;

		// Only a Quota that reports a referenced quantity item gets quotaQtyCommand; for every
		// other item it stays null, and the subclasses branch on that null.
		dealRelateExpr();

		processQuotaBackup(item);

		// oldQty must be taken here, before any edit: a zero value later switches quotas to a QDL
		// reference, and a nonzero value is the divisor of the scaling expression.
		backupOldQty();

	}

	/**
	 * 备份清单的工程量
	 */
	private void backupOldQty() {
		if (this.item instanceof Listing) {
			Listing listing = (Listing) this.item;
			this.oldQty = listing.getQty();
		}
	}

	/**
	 * 定额引用了工程量时,创建引用工程量的处理命令
	 */
	private void dealRelateExpr() {
		if (this.item instanceof Quota) {
			Quota quota = (Quota) this.item;
			if (quota.hasRefQtyItem()) {
				this.quotaQtyCommand = new RefQtyExprQuotaCommand(quota);
			}
		}
	}

	/**
	 * The formula is recalculated before the item is notified, so the upward message carries the
	 * new total.
	 */
	protected void calcNotify() {
		this.formula.recalc();
		this.item.calcNotify(this.item, IMessage.MsgType.UPMSG_TYPE);
	}

	/**
	 * 清单的工程量发生改变
	 */
	protected void executeQuotaQty() {
		if (!(this.item instanceof Listing)) {
			return;
		}
		Listing listing = (Listing) this.item;

		IBaseItem root = listing.getRoot();
		// Linkage runs only under a Project root; both settings are read again on each call into
		// fields that the sync helpers read.
		if (root instanceof Project) {
			allowSync = CostItemUtil.isAllowAdjustQtyByRatio();
			allowSyncDifUnit = CostItemUtil.isAdjDifUnitQuotaQty();

			if (allowSync) {
				buildSyncQuotas(listing);
				executeQuotaQtyCommands();
			}
		}
	}

	/**
	 * 撤销清单工程量的回退
	 */
	protected void undoQuotaQty() {
		for (UndoableCommand c : this.commands) {
			c.undo();
		}
	}

	private void executeQuotaQtyCommands() {
		for (UndoableCommand c : this.commands) {
			c.execute();
		}
	}

	/**
	 * Each eligible quota gets exactly one strategy, checked in order: a QDL reference if oldQty
	 * is zero, the fixed expression "0" if the new quantity is zero, otherwise proportional
	 * scaling. With oldQty 10 and new quantity 15, a quota of 4 gets an expression of 15.0 times 4
	 * divided by 10.0. If both quantities are zero, the QDL branch wins.
	 */
	private void buildSyncQuotas(Listing listing) {
		List<Quota> quotas = TypeCastUtil.filterAndCastToType(listing.getChildren(), Quota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		String quotaQtyExpr = this.getQuotaQtyExpr(listing);
		boolean isSynQuotaQty = this.checkSynQuotaQty();

		for (Quota q : quotas) {
			//引用清单定额和定额子目的工程量不处理,由定额子目处理
			if (q.hasRefQtyItem() || q.hasQDLQtyItem() || q.isAutoSum()) {
				continue;
			}
			if (isSynQuotaQty) {
				this.syncQuotaQty(listing, q);
				continue;
			}
			if (!StringUtil.isStringEmptyOrNull(quotaQtyExpr)) {
				this.commands
						.add(new QtyExpressionQuotaCommand(q, quotaQtyExpr));
				continue;
			}
			this.syncQuotaQtyByExpression(listing, q);
		}
	}

	private void syncQuotaQtyByExpression(Listing listing, Quota quota) {
		// Unless different-unit linkage is enabled, a quota whose unit differs from the listing's
		// is left unchanged.
		if ((!allowSyncDifUnit) && (!UnitSyncUtil.isSameUnit(listing, quota))) {
			return;
		}

		QtyExpression qtyExpression = new QtyExpression();
		String expr = (new StringBuilder()).append(listing.getQty()).append("*")
				.append(quota.getQty()).append("÷").append(this.oldQty).toString();
		qtyExpression.setQtyExpr(expr);
		qtyExpression.setSum("1");
		commands.add(new QtyExpressionQuotaCommand(quota, qtyExpression));
	}

	/**
	 * The ratio picks the text: a ratio of 1 gives "QDL", and 0.01 gives "QDL*0.01". A null ratio
	 * means the quota is not linked and gets no command.
	 */
	private void syncQuotaQty(Listing listing, Quota quota) {
		Double lAndQRatio = 1.0D;
		if (allowSyncDifUnit) {
			lAndQRatio = UnitSyncUtil.getQuotaDifUnitRatio(listing, quota);
		} else {
			lAndQRatio = UnitSyncUtil.getQuotaUnderListingRatio(listing, quota);
		}

		if (lAndQRatio == null) {
			return;
		}

		QtyExpression qtyExpression = new QtyExpression();
		if (NumberUtil.sameDouble(1.0D, lAndQRatio.doubleValue())) {
			qtyExpression.setQtyExpr("QDL");
		} else {
			qtyExpression.setQtyExpr((new StringBuilder()).append("QDL*").append(lAndQRatio).toString());
		}
		qtyExpression.setName("引用清单工程量");
		qtyExpression.setSum("1");
		this.commands.add(new QtyExpressionQuotaCommand(quota, qtyExpression));
	}

	private Double getRadio(Listing listing) {
		return listing.getQty() / this.oldQty;
	}

	/**
	 * True exactly when oldQty is zero, the case where scaling would divide by zero.
	 */
	private boolean checkSynQuotaQty() {
		if (NumberUtil.doubleIsZero(this.oldQty)) {
			return true;
		}
		return false;
	}

	private String getQuotaQtyExpr(Listing listing) {
		if (NumberUtil.doubleIsZero(listing.getQty())) {
			return "0";
		}
		return null;
	}

	@Override
	public Result execute() {

		return null;
	}

	@Override
	public Result undo() {

		return null;
	}

	@Override
	public String getDescription() {

		return null;
	}

	/*
	 * 备份定额是否自动汇总工程量
	 */
	private void processQuotaBackup(CostItem item) {
		if (!(item instanceof Quota))
			return;

		Quota quota = (Quota) item;
		this.oldAutoSum = quota.isAutoSum();

	}

	/**
	 * Auto-sum is switched off so the edited formula sets the quota's quantity;
	 * processQuotaCmdUndo writes back the value saved in oldAutoSum.
	 */
	public void processQuotaCmdExe(CostItem item) {
		if (!(item instanceof Quota))
			return;

		Quota quota = (Quota) item;
		quota.setAutoSum(false);
	}

	public void processQuotaCmdUndo(CostItem item) {
		if (!(item instanceof Quota))
			return;

		Quota quota = (Quota) item;
		quota.setAutoSum(this.oldAutoSum);
	}

}
