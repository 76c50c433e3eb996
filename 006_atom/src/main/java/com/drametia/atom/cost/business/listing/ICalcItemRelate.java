/*
 * Declares linking and unlinking of items that are both CostItem and IUpdateCalcQty.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.costitem.CostItem;

public interface ICalcItemRelate{
	boolean unLinkCalItem(IUpdateCalcQty sItem);
	
	<T extends CostItem & IUpdateCalcQty> void linkCalItem(T sitem);

}
