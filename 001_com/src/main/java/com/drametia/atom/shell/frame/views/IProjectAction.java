/*
 * An action run on a cost item, stating which cost-item classes it can handle.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.core.costlib.costitem.CostItem;

public interface IProjectAction {
	void run(CostItem costItem);

	boolean canDeal(Class<? extends CostItem> costItem);
}
