package com.drametia.atom.cost.business.jjzb;

/**
 * Settings read by JJZBGrp.addItem: radio scales only the added quantity, never the cost, and has
 * no effect unless isAddQty is set.
 */
public class JJZBCalcItem {
	
	/**所属图层id*/
	private String grpID;
	/**是否累加工程量*/
	private boolean isAddQty;
	/**系数*/
	private double radio;
	
	/**
	 * @return the grpID
	 */
	public String getGrpID() {
		return grpID;
	}
	/**
	 * @param grpID the grpID to set
	 */
	public void setGrpID(String grpID) {
		this.grpID = grpID;
	}
	/**
	 * @return the isAddQty
	 */
	public boolean isAddQty() {
		return isAddQty;
	}
	/**
	 * @param isAddQty the isAddQty to set
	 */
	public void setAddQty(boolean isAddQty) {
		this.isAddQty = isAddQty;
	}
	/**
	 * @return the radio
	 */
	public double getRadio() {
		return radio;
	}
	/**
	 * @param radio the radio to set
	 */
	public void setRadio(double radio) {
		this.radio = radio;
	}
}
