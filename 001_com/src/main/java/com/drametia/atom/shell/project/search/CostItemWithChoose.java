/*
 * Wraps a cost item together with a checked flag, so each cost item in a list can carry its own
 * selection. The flag starts false, and neither field is checked for null.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;

public class CostItemWithChoose extends BaseItem
{

	private boolean checked;

	private CostItem costItem;

	public CostItemWithChoose(CostItem costItem)
	{
		this.costItem = costItem;
	}

	public boolean getChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public CostItem getCostItem()
	{
		return costItem;
	}

	public void setCostItem(CostItem costItem)
	{
		this.costItem = costItem;
	}

}
