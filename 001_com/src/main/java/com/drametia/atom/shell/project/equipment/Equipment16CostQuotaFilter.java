/*
 * Hides the virtual equipment node whose name matches the fixed label when CostQuotaUtil reports
 * the current cost item as a 16 or 17 quota. Every other element passes, and the setter lets one
 * instance follow a changing cost item.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class Equipment16CostQuotaFilter extends ViewerFilter {

	private CostItem costItem;

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

	public Equipment16CostQuotaFilter(CostItem costItem) {
		this.costItem = costItem;
	}


	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof VirtualEquipment) {
			// The name is compared to the label ignoring case, and only this one node is ever
			// filtered out.
			if ("用户添加的设备".equalsIgnoreCase(((VirtualEquipment) element).getName())) {
				return !CostQuotaUtil.is16Or17CostQuota(costItem);
			}
		}
		return true;
	}
}
