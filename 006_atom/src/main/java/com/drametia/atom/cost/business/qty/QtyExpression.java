/*
 * Keeps one quantity formula: an Expression whose value is multiplied by a sum factor and rounded
 * to precision to give qty. setQtyExpr, setSum, setQtyValue and calc each recompute qty.
 * setPrecision only affects later recomputations. The sum factor is either an evaluated expression
 * or, for "QDL", the quantity of the Listing that owns the formula's Quota. The formula link is
 * transient, is cleared on clone, and is asked to recalc when the collect flag changes.
 */
package com.drametia.atom.cost.business.qty;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

public class QtyExpression implements Cloneable{
	/**
	 * Back link to the owning formula. When it is null, QDL falls back to 1.0 and recalcFormula
	 * does nothing.
	 */
	protected transient MultyFormula formula;
	private String position;
	private String name;
	private Expression expression;
	private String sum;
	private double qty;
	private boolean isCollect = true;
	private String code;
	//精度  -1：小数点后一位  -2：小数点后两位
	private int precision = -7;
	private String exprType;
	//QtyExpression的计算公式
	private Formula calcFormula;
	
	public BaseItem getSource() {
		return null;
	}
	
	public QtyExpression() {
		expression = new Expression();
		expression.setExpr("0");
		expression.calc(null);
		this.precision = -7;
		sum = "1";
		qty = 0;
	}
	
	public double getSumValue() {
		// With sum "QDL", a null formula, a non-Quota owner or a null listing quantity each give
		// 1.0.
		if(StringUtil.sameStr(sum, "QDL")) {
			if(formula == null) return 1.0;
			IFormulaProvider ower = formula.getOwner();
			if(!(ower instanceof Quota)) {
				return 1.0;
			}
			Quota quota =(Quota)ower;
			Listing listing =(Listing)quota.getOwner();
			Double value =listing.getQty();
			if(value != null)
				return value;
			return 1.0;
		}
		// Any other sum is evaluated as an expression with seven-place rounding, e.g. the default
		// "1" gives 1.0.
		Expression expression = new Expression();
		expression.setExpr(sum);
		expression.roundCalc(null, -7);
		return expression.getValue();
	}
	
	public String getPosition() {
		return position;
	}
	
	public void setPosition(String position) {
		this.position = position;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return null;
	}
	
	public Expression getCalcExpression() {
		return expression; 
	}
	
	public String getCalc() { 
		return expression.getExpr();
	}
	
	public double getCalcValue() {
		return expression.getValue();
	}
	
	/**
	 * Example: an expression worth 2.5 with sum "4" gives qty 10.
	 */
	public void setQtyExpr(String expr) {
		expression.setExpr(expr);
		expression.roundCalc(null, precision);
		setQty(getCalcValue() * getSumValue());
	}
	
	public String getQtyExpr() {
		return expression.getExpr();
	}
	
	protected void recalcFormula() {
		if(formula == null) return;
		formula.recalc();
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
		// Reuses the last calculated expression value without evaluating it again, so only the
		// factor changes.
		setQty(getCalcValue() * getSumValue());
	}

	private void setQty(double qty) {
		this.qty = FuncMath.roundFloatTo(qty, this.precision);
	}

	/**
	 * The number becomes the expression text, so qty ends up as that number times the sum factor:
	 * setQtyValue(3) with sum "2" gives 6.
	 */
	public void setQtyValue(double qty) {
		setQtyExpr(FormatUtil.roundDecimal(qty, this.precision));
	}

	public double calc(IScript item) {
		// Clearing the calced flag before calc makes the expression evaluate again against item.
		expression.setCalced(false);
		expression.calc(item);
		setQty(expression.getValue() * getSumValue());
		return qty; 
	}
	
	public void calcQtyFrom(BaseItem mainItem, CostItem relatedItem) {
		
	}
	
	@Override
	public QtyExpression clone() throws CloneNotSupportedException{
		// super.clone shares expression and calcFormula, so both are replaced with their own
		// clones. The owner link is left for the caller to set.
		QtyExpression qtyExpression = (QtyExpression)super.clone();
		
		Expression expr = expression;
		if(expr != null) qtyExpression.setExpression(expr.clone());

		//克隆到的工程量公式默认为null，由外层控制赋值
		qtyExpression.formula = null;
		if(calcFormula != null){
			qtyExpression.setCalcFormula(calcFormula.clone());
		}
		
		return qtyExpression;
	}

	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	public void setFormula(MultyFormula formula) {
		this.formula = formula;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isCollect() {
		return isCollect;
	}

	public void setCollect(boolean isCollect) {
		this.isCollect = isCollect;
		recalcFormula();
	}

	public double getQty() {
		return qty;
	}

	public MultyFormula getFormula() {
		return formula;
	}
	
	public QtyExpression transToBase(){
		QtyExpression qtyExpression = new QtyExpression();
		
		qtyExpression.setCode(getCode());
		// Copies only code, collect flag, expression text and sum. The copy has no formula, so
		// setCollect triggers no recalc, and it keeps the default precision.
		qtyExpression.setCollect(isCollect());
		qtyExpression.setQtyExpr(getQtyExpr());
		qtyExpression.setSum(getSum());
		
		return qtyExpression;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getExprType() {
		return exprType;
	}

	public void setExprType(String exprType) {
		this.exprType = exprType;
	}

	public Formula getCalcFormula() {
		return calcFormula;
	}

	public void setCalcFormula(Formula calcFormula) {
		this.calcFormula = calcFormula;
	}
}
