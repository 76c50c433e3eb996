/*
 * Decides the visibility of Equipment rows by passing each row and the current cost item to
 * EquipmentFilterHelper.canShow. Any other element is always shown. Viewer and parent are ignored,
 * so callers may pass null for both.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentFilterHelper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class EquipmentFilter extends ViewerFilter {
	private CostItem costItem;

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

	public EquipmentFilter(CostItem costItem) {
		this.costItem = costItem;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Equipment) {
			return EquipmentFilterHelper.canShow((Equipment) element, costItem);
		}
		return true;
	}
}
