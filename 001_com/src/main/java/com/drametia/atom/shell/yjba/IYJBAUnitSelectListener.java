/*
 * Listener contract that is told when the selected cost unit changes or its data must reload.
 */
package com.drametia.atom.shell.yjba;

import com.drametia.atom.core.costlib.costitem.CostItem;

public interface IYJBAUnitSelectListener {
	public void unitSelectChange(CostItem unit);

	public  void  refreshData();
	
}
