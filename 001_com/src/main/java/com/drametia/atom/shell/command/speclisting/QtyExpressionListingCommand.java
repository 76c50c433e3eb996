/*
 * Sets a listing's quantity expression, forces its formula sum ratio to 1, and may rewrite the
 * quantity expressions of the quotas under it. The constructor does the planning. It snapshots the
 * formula's expression objects. When the listing's root is a Project and ratio adjustment is
 * allowed, it also builds one QtyExpressionQuotaCommand per eligible quota. execute applies the
 * listing expression, then the ratio command, then each quota command, and undo reverts them in
 * that same order. The quota commands use the listing and quota quantities read at construction,
 * so the command should be built right before its first execute.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.shell.qty.command.FormulaSumRatioCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改清单工程量表达式command
 */
public class QtyExpressionListingCommand extends UndoableCommand{
	
	/** 对应清单 */
	private Listing listing;
	
	/** 工程量表达式 */
	private String expression;
	
	/** 同步定额工程量的command列表，如果清单中没有定额，则不需要同步 */
	private List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
	
	/** 备份公式 */
	private List<QtyExpression> qtyExpList = new ArrayList<>();
	
	/** 重新修改后的公式列表 */
	private List<QtyExpression> modifyExpList;
	
	/** 设置系数的command */
	private FormulaSumRatioCommand sumRatioCmd;
	
	/** 是否需要同步定额工程量 */
	private boolean allowSync = false;

    /** 是否需要同步不同单位定额工程量 */
    private boolean allowSyncDifUnit = false;
	
	/**
	 * @param listing 清单
	 * @param expression 公式
	 */
	public QtyExpressionListingCommand(Listing listing, String expression) {
		// Both fields must be set before the backup and sync planning below, because those read
		// the listing and the new expression.
		this.listing = listing;
		this.expression = expression;
		// The snapshot list holds the formula's existing QtyExpression objects, not copies of
		// them.
		qtyExpList = backupQtyExpr(qtyExpList);
		setAllowSync();
	}

	/**
	 * 判断是否需要同步定额工程量
	 */
	private void setAllowSync() {
		if(listing == null) {
			return;
		}
		IBaseItem root = listing.getRoot();
		// When the root is not a Project, both flags stay false and no quota commands are planned.
		if(!(root instanceof Project)) {
			return;
		}
		// 是否允许按比例调整定额工程量
		allowSync = CostItemUtil.isAllowAdjustQtyByRatio();
        // 设置允许同步不同单位定额工程量
        allowSyncDifUnit = CostItemUtil.isAdjDifUnitQuotaQty();
		// 如果需要，则新增同步定额工程量命令
		if(allowSync) {
			backSyncQuotas();
		}
	}

	/**
	 * 同步定额工程量
	 */
	private void backSyncQuotas() {
		List<Quota> quotas = TypeCastUtil.filterAndCastToType(listing.getChildren(), Quota.class);
		if(CollectionUtil.isEmpty(quotas)) {
			return;
		}
		
		// 转换工程量表达式
		String quotaQtyExpr = getQuotaQtyExpr();
		
		// 2.判断工程量表达式处理方式：
		// - 清单工程量为0：定额同步为引用清单工程量
		// - 清单工程量不为0:定额工程量 = 清单工程量表达式 * 定额工程量 / 清单工程量			
		boolean isSynQuotaQty = checkSynQuotaQty();

		for (Quota quota : quotas) {

			// 1.判断需要同步定额条件，满足以下任一条件的定额不处理：
			// - 定额为引用清单工程量
			// - 定额为QDL定额
			// - 定额为汇总子目
			// - 定额为清单工程量之和定额
			if (quota.hasRefQtyItem() || quota.hasQDLQtyItem() || quota.isAutoSum() || quota.hasSumQDLQtyItem()) {
				continue;
			}

			// 同步清单工程量为0情形
			if (isSynQuotaQty) {
				// 同步为引用清单QDL
				syncQuotaQty(quota);
			} else {
                // There are three cases. A zero listing quantity makes the quota reference QDL. A
                // nonzero quantity with a new expression that evaluates to zero copies that
                // expression to the quota verbatim. Anything else scales by ratio.
                if (!StringUtil.isStringEmptyOrNull(quotaQtyExpr)) {
                    // 清单工程量不为0，但工程量表达式计算结果为0的情况，按照工程量表达式设置定额
                    commands.add(new QtyExpressionQuotaCommand(quota, quotaQtyExpr));
                } else {
                    // 清单工程量不为0，按照比例同步定额工程量
                    syncQuotaQtyByExpression(quota);
                }
			}
		}
	}

	/**
	 * 清单工程量表达式处理方式：
	 * 定额公式 = 清单工程量表达式计算值 * 定额工程量 / 清单工程量
	 * @param quota
	 */
	private void syncQuotaQtyByExpression(Quota quota) {

        // A quota whose unit differs from the listing's is left unchanged, unless syncing
        // different units is allowed.
        if (!allowSyncDifUnit && !UnitSyncUtil.isSameUnit(listing, quota)) {
            // 清单定额单位不一致，不能用公式
            return;
        }

		QtyExpression qtyExpression = new QtyExpression();

		Expression expr = new Expression();
		expr.setExpr(this.expression);
		expr.calc(null);

		double value = expr.getValue();
		// For example, a new expression worth 120, a quota quantity of 30 and a listing quantity
		// of 100 give the quota 120 × 30 ÷ 100 = 36.
		String expression = value + "*" + StringUtil.formatDecimalByDef(quota.getQty()) + "÷"
				+ StringUtil.formatDecimalByDef(listing.getQty());

		qtyExpression.setQtyExpr(expression);
		qtyExpression.setSum("1");
		commands.add(new QtyExpressionQuotaCommand(quota, qtyExpression));
	}

	/**
	 * 同步为清单QDL工程量
	 * @param quota
	 */
	private void syncQuotaQty(Quota quota) {

        // A ratio of 1 yields "QDL", and 0.5 yields "QDL*0.5". A null ratio skips the quota, so no
        // command is added for it.
        Double lAndQRatio = 1D;

        if (allowSyncDifUnit) {
            // 如果可以同步不同单位定额，则按照调整后的清单定额不同单位比例关系计算
            lAndQRatio = UnitSyncUtil.getQuotaDifUnitRatio(listing, quota);
        } else {
            // 如果不是同一单位，则按照调整后的清单定额单位比例关系计算
            lAndQRatio = UnitSyncUtil.getQuotaUnderListingRatio(listing, quota);
        }

        // 清单与定额的工程量比例计算，有null场景的直接返回
        if (lAndQRatio == null) {
            return;
        }

		QtyExpression qtyExpression = new QtyExpression();
		if (NumberUtil.sameDouble(1, lAndQRatio)) {
			qtyExpression.setQtyExpr("QDL");
		} else {
			qtyExpression.setQtyExpr("QDL*" + lAndQRatio);
		}
		qtyExpression.setName("引用清单工程量");
		qtyExpression.setSum("1");

		commands.add(new QtyExpressionQuotaCommand(quota, qtyExpression));
	}

	/**
	 * 系数计算
	 * @return
	 */
	private Double getRadio() {
		// 带入变量计算公式获得最终计算数值
		Expression expr = new Expression();
		expr.setExpr(expression);
		expr.calc(null);
		double value = expr.getValue();
		
		return (value / listing.getQty());
	}

	/**
	 * 判断清单工程量是否为0：
	 * 为0时定额同步为引用清单工程量
	 * @return
	 */
	private boolean checkSynQuotaQty() {
		if (NumberUtil.doubleIsZero(listing.getQty())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 同步定额的表达式：
	 * 清单表达式计算结果为0时，直接返回清单表达式作为定额表达式，否则返回null
	 * @return
	 */
	private String getQuotaQtyExpr() {
		// 带入变量计算获得最终计算数值
		Expression expr = new Expression();
		expr.setExpr(expression);
		expr.calc(null);
		// 如果清单表达式计算结果仍为0，则直接作为定额表达式使用：
		// 如2.05 / 0.00 * 23.89，由于其中有0，则计算结果一定为0；
		if (NumberUtil.doubleIsZero(expr.getValue())) {
			// 直接将清单表达式作定额表达式：
			// 即定额表达式：2.05 / 0.00 * 23.89		
			return expression;
		}

		// null tells backSyncQuotas to take the ratio path instead of copying the listing
		// expression.
		return null;
	}

	/**
	 * 备份原清单工程量表达式
	 * @param qtyExpList
	 * @return
	 */
	private List<QtyExpression> backupQtyExpr(List<QtyExpression> qtyExpList) {
		// Appends the formula's current expression objects to the given list and returns it,
		// creating the list when it is null. A listing without a formula gets the list back
		// unchanged.
		MultyFormula formula = listing.getFormula();
		if (formula == null) {
			return qtyExpList;
		}

		if (qtyExpList == null) {
			qtyExpList = new ArrayList<>();
		}

		List<QtyExpression> expressionList = formula.getQtyExpressionList();
		if (CollectionUtil.isEmpty(expressionList)) {
			return qtyExpList;
		}

		for (QtyExpression qtyExpression : expressionList) {
			qtyExpList.add(qtyExpression);
		}

		return qtyExpList;
	}

	@Override
	public Result execute() {
		// 1.首次执行设置清单表达式，重新执行则还原为修改后的公式列表
		if (modifyExpList == null) {
			listing.setQtyExpr(expression);
		} else {
			rebuildQtyExpr(modifyExpList);
		}

		// 2.设置系数为1
		if (sumRatioCmd == null) {
			// The ratio command is created once and reused, so each redo and undo acts on the same
			// instance.
			sumRatioCmd = new FormulaSumRatioCommand(listing, listing.getFormula(), 1d, false);
		}
		sumRatioCmd.execute();
		
		// 3.同步定额的command执行
		for (UndoableCommand command : commands) {
			command.execute();
		}
		
		return Result.ok();
	}
	
	@Override
	public Result undo() {
		// 1.还原系数
		if (sumRatioCmd != null) {
			sumRatioCmd.undo();
		}

		// 2.还原工程量表达式
		if (modifyExpList == null) {
			// The first undo captures the post-execute expressions before restoring the originals,
			// so a later execute can rebuild them.
			modifyExpList = backupQtyExpr(modifyExpList);
		}
		rebuildQtyExpr(qtyExpList);
		
		// 3.同步定额的command撤销
		for (UndoableCommand command : commands) {
			command.undo();
		}
		
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return String.format("修改清单[%s]的工程量表达式为[%s]", listing.getDispName(), expression);
	}
	
	/**
	 * 重新构建工程量表达式
	 * @param qtyExpList
	 */
	private void rebuildQtyExpr(List<QtyExpression> qtyExpList) {
		MultyFormula formula = listing.getFormula();
		if (formula == null) {
			return;
		}
		List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
		if (!CollectionUtil.isEmpty(qtyExpressionList)) {
			// The live expression list is emptied and then refilled. With no formula, nothing
			// changes.
			qtyExpressionList.clear();
		}
		for (int i = 0; i < qtyExpList.size(); i++) {
			QtyExpression qtyExpression = qtyExpList.get(i);
			formula.add(qtyExpression);
		}
	}
}
