/*
 * Keeps the audited rate, base expression and base value of a formula-driven cost item and
 * recomputes its audited total. assignAuditData copies these from a CalcCostItem. calc then runs
 * beforeCalc, calcing and afterCalc, skipping the work while the calced flag is set. afterCalc
 * evaluates the audited base expression in an audit environment and multiplies the result by the
 * rate and by the owning cost tab's rate coefficient. Precision for the total comes from the cost
 * tab's holder when it implements ICostTabPrecisionCtrl, otherwise -2.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

/**
 *
 * 公式计算费用表项审核
 *
 *
 */
public class NormalCalcCostItemAudit extends BaseAudit {

	private double auditRate;
	
	private String auditBaseExpr;
	
	private double auditBaseValue;
	
	/**
	 * Reset to false whenever the base expression is replaced or reassigned; only setSorted can
	 * set it true.
	 */
	private boolean sorted = false;

	public double getAuditRate() {
		return auditRate;
	}
	
	public void setAuditRate(double auditRate) {
		this.auditRate = auditRate;
	}
	
	public String getAuditBaseExpr() {
		return auditBaseExpr;
	}
	
	public void setAuditBaseExpr(String auditBaseExpr) {
		this.auditBaseExpr = auditBaseExpr;
		sorted = false;
	}
	
	public double getAuditBaseValue() {
		return auditBaseValue;
	}
	
	public void setAuditBaseValue(double auditBaseValue) {
		this.auditBaseValue = auditBaseValue;
	}

	public boolean isSorted() {
		return sorted;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}
	
	@Override
	public void assignAuditData(CostItem auditItem) {
		super.assignAuditData(auditItem);
		if( !(auditItem instanceof CalcCostItem) )
			return;
		CalcCostItem item = (CalcCostItem) auditItem;
		auditRate = item.getRate();
		auditBaseExpr = item.getBaseExpression();
		//墙改特殊处理,墙改基金是固化值
		if (StringUtil.sameStr("墙改基金", item.getName())
				) {
			// For this item name the expression is replaced by the current base value as a number
			// literal, so later recalculation yields that fixed value instead of re-evaluating the
			// formula.
			auditBaseExpr = String.valueOf(FuncMath.roundFloatTo(item.getBase().getValue(), -5));
		}
		
		auditBaseValue = item.getBase().getValue();
		sorted = false;
	}
	
	/**
	 * Copies the computed values and total from another audit; the calced and sorted flags are
	 * left as they are.
	 */
	public void backupProperty(NormalCalcCostItemAudit audit) {
		this.auditRate = audit.auditRate;
		this.auditBaseExpr = audit.auditBaseExpr;
		this.auditBaseValue = audit.auditBaseValue;
		this.setAuditTotal(audit.getAuditTotal());
	}

	@Override
	public double getTotalDiff(CostItem auditItem) {
		double totalDiff = 0.0D;
		if( auditItem == null )
			return totalDiff;
		totalDiff = auditItem.getTotal() - this.getAuditTotal();
		// The difference is item total minus audited total, for example 120 − 100 = 20, then
		// rounded to the item's total precision.
		int dec = getTotalDec(auditItem, auditItem.getRoot());
		totalDiff = FuncMath.roundFloatTo(totalDiff, dec);
		return totalDiff;
	}
    
	@Override
	public int getTotalDec(CostItem auditItem,IBaseItem root) {
		if( !(root instanceof Project) )
			return -2;
		IBaseItem owner = auditItem.getOwner();
		if(owner == null || owner.getOwner()== null)
			 return -2;
		IBaseItem holder = owner.getOwner();
		if(holder instanceof ICostTabPrecisionCtrl && owner instanceof CostTab){
			CostTab costTab = (CostTab) owner;
			// Casts auditItem to CalcCostItem, so it must be one when these owner checks pass;
			// only the cost tab code and the sum flag are passed, with no project parameters or
			// item code.
			return ((ICostTabPrecisionCtrl)holder).getAuditCostTabTotalPrecision(null, costTab.getCode(), "", costTab.isSumItem((CalcCostItem)auditItem));
		}
	   return -2;
	}
	/**
	 * 根据费用表项重新计算审核用值
	 * 
	 * @param src 费用表项
	 * @param projParam 项目参数
	 * @return 用于过程返回错误信息
	 */
	@Override
	public int calc(CostItem src, IProjectParam projParam) {
		int result = 0;
		if( src == null )
			return result;
		// Once calculated, later calls return 0 without recomputing.
		if( isCalced() )
			return result;
		//执行计算前处理
		beforeCalc(src, projParam);
		//执行计算过程
		result = calcing(src, projParam);
		if( result == 0 ) {
			//执行计算后处理
			result = afterCalc(src, projParam);
		}
		// Set even when afterCalc fails, so this method does not retry a failed calculation.
		setCalced(true);
		return result;
	}
	
	@Override
	protected int calcing(CostItem src, IProjectParam projParam) {
		return 0;
	}

	@Override
	protected int afterCalc(CostItem src, IProjectParam projParam) {
		int result = 0;
		CalcCostItem calcCostItem = (CalcCostItem) src;
		try {
			CostTab ct = calcCostItem.getOwnerCostTab();
			int baseDec = -5;
			int totalDec = -2;
			// Without an owning cost tab, neither the base value nor the audit total changes.
			if (ct != null) {
				totalDec = getTotalDec(projParam, calcCostItem, ct);
				Expression exp = new Expression();
				exp.setExpr(auditBaseExpr);
				//根据规则，准备计算环境
				AuditCalcCostItemEnv env = getCalcEnv(calcCostItem);
				//计算,并且舍弃精度
				exp.roundCalc(env, baseDec);
				auditBaseValue = exp.getValue();
				// For example, a base of 1000, a rate of 3 and a rate coefficient of 0.01 give 30
				// before rounding.
				double tempTotal = FuncMath.roundFloatTo(
						auditBaseValue * auditRate * ct.getRateCoef(), totalDec);
				this.setAuditTotal(tempTotal);						
			}
		} catch (Exception e) {
			this.setAuditTotal(0.0D);
			result = 0;
		}
		return result;
	}
	
	protected int getTotalDec(IProjectParam projParam,CalcCostItem calcCostItem,CostTab ct) {
		int totalDec = -2;
		if (ct.getOwner() instanceof ICostTabPrecisionCtrl) {
			ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl) ct.getOwner();
			boolean isSumCode = ct.isSumItem(calcCostItem);
			totalDec = iPc.getAuditCostTabTotalPrecision(projParam, ct.getCode(), calcCostItem.getCode(), isSumCode);
		}
		return totalDec;
	}
	private AuditCalcCostItemEnv getCalcEnv(CalcCostItem calcCostItem) {
		if(calcCostItem.getOwner() instanceof FBJCostTab){
			// Items owned by an FBJCostTab get the FBJ environment; all others get the plain one.
			return  new FBJAuditCalcCostItemEnv(this, calcCostItem);
		}
		return  new AuditCalcCostItemEnv(this, calcCostItem);
	}

}
