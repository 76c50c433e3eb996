/*
 * Callback contract for receiving or dropping a cost-item reference quantity expression by ID
 * path.
 */
package com.drametia.atom.cost.business.qty;

public interface ICalcQtyListener {
	
	public void setCalcQty(CostItemRefQtyExpression costItemRefExp);
	
	public void removeCalcQty(String costItemIDPath);
	
	public String getIDPath();
}
