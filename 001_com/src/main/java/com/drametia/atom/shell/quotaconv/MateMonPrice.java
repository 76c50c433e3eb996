/*
 * A plain bean for one price entry of a material: its code, name, price, prices before and after
 * tax, source and the jxtb flag. MateMonPriceSelectDialog lists these in its grid and reads
 * monCode and jxtb from the chosen row.
 */
package com.drametia.atom.shell.quotaconv;

public class MateMonPrice {
	private String monCode;
	private String monName;
	private double monPrice;
	private double befTaxPrice;
	private double afterTaxPrice;
	private String source;
	
	/**
	 * Copied into the dialog's choseMonType when this row is picked.
	 */
	private boolean jxtb;
	
	public String getMonName() {
		return monName;
	}

	public void setMonName(String monName) {
		this.monName = monName;
	}

	public double getMonPrice() {
		return monPrice;
	}

	public void setMonPrice(double monPrice) {
		this.monPrice = monPrice;
	}

	public String getMonCode() {
		return monCode;
	}

	public void setMonCode(String monCode) {
		this.monCode = monCode;
	}

	public boolean isJxtb() {
		return jxtb;
	}

	public void setJxtb(boolean jxtb) {
		this.jxtb = jxtb;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public double getBefTaxPrice() {
		return befTaxPrice;
	}

	public void setBefTaxPrice(double befTaxPrice) {
		this.befTaxPrice = befTaxPrice;
	}

	public double getAfterTaxPrice() {
		return afterTaxPrice;
	}

	public void setAfterTaxPrice(double afterTaxPrice) {
		this.afterTaxPrice = afterTaxPrice;
	}
}
