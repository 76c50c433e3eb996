/*
 * Holds a snapshot of one content row: its code, sub code, resource type, quantity, quantity
 * expression and percent flag. The values are either copied from a Content by the one-argument
 * constructor or set field by field, and clone gives a shallow copy.
 */
package com.drametia.atom.cost.business.listing;

public class ContentMemento implements Cloneable {
	private String code;
	private String subCode;
	private String rcjType;
	private double qty;
	
	private String qtyExp;
	
	private boolean calcPercent;
	
	/**
	 * Boxed and left null by every constructor; only setBackQty fills it.
	 */
	private Double backQty;

	public String getCode() {
		return code;
	}

	public String getQtyExp() {
		return qtyExp;
	}

	public void setQtyExp(String qtyExp) {
		this.qtyExp = qtyExp;
	}

	public void setCode(String code) {
		this.code=code;
	}
	
	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public ContentMemento() {
	}
	
	/**
	 * rcjType stays null when the content has no material. qty and qtyExp take the content's
	 * calculated quantity and calculated expression.
	 */
	public ContentMemento(Content content) {
		this.code = content.getCode();
		if(content.getMaterial()!=null){
			rcjType = content.getMaterial().getRCJType();
		}
		this.subCode = content.getSubCode();
		this.qty = content.getCalcQty();
		this.qtyExp = content.getCalcQtyExp();
		this.calcPercent = content.isCalcPercent();
	}

	/**
	 * qty stays 0.0, and subCode and backQty stay null.
	 */
	public ContentMemento(String code,String rcjType, String qtyExp,boolean isCalcPercent) {
		super();
		this.code = code;
		this.rcjType = rcjType;
		this.qtyExp = qtyExp;
		this.calcPercent = isCalcPercent;
	}

	/**
	 * Object.clone copies the fields one for one, so the copy shares its Strings and Double with
	 * the source, which is harmless because they cannot change.
	 */
	@Override
	public ContentMemento clone() throws CloneNotSupportedException {
		return (ContentMemento) super.clone();
	}

	public String getRcjType() {
		return rcjType;
	}

	public void setRcjType(String rcjType) {
		this.rcjType = rcjType;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public boolean isCalcPercent() {
		return calcPercent;
	}

	public void setCalcPercent(boolean calcPercent) {
		this.calcPercent = calcPercent;
	}

	public Double getBackQty() {
		return backQty;
	}

	public void setBackQty(Double backQty) {
		this.backQty = backQty;
	}

	
	
}
