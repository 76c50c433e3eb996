/*
 * Contract for an object that owns a MultyFormula, supplying its unit and quantity and receiving
 * quantity-change notices.
 */
package com.drametia.atom.cost.business.qty;

public interface IFormulaProvider {

	public void qtyChanged(double oldQty, double newQty);
	
	public MultyFormula getFormula();
	
	/**
	 * 有时候需要设置公式
	 */
	public void setFormula(MultyFormula formula);
	
	/**
	 * 单位
	 */
	public String getCalcUnit();
	
	/**
	 * 当前的工程量
	 */
	public double getQty();

}
