/*
 * One instance is passed through the converters of a single export. costItems is fixed at
 * construction, while total and area start at 0.0 and change only through their setters.
 */
package com.drametia.atom.shell.jjzb.export;

import com.drametia.atom.core.costlib.costitem.CostItem;

import java.util.List;

/**
 * Shared state of one export: the template's cost items, and the total and building area that
 * the template converter sets while writing the cost index, read by the other converters.
 */
public class JJZBConvertContext {

	/**
	 * Keeps the list reference as given; no copy is made, so later changes to the caller's list
	 * show here.
	 */
	private List<CostItem> costItems;

	private double total;

	private double area;

	public JJZBConvertContext(List<CostItem> costItems) {
		this.costItems = costItems;
	}

	public List<CostItem> getCostItems() {
		return costItems;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getArea() {
		return area;
	}

	public void setArea(double area) {
		this.area = area;
	}

}
