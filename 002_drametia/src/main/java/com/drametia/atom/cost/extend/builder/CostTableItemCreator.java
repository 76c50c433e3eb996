/*
 * Creates a day-work cost row under an owner item and keeps the created row for getInstance. The
 * constructor chooses the row type from the owner itself or from the owner's own owner.
 * createInstance builds and attaches a row only when the owner's exact class is DayWorkCost; for
 * any other owner it returns null and leaves the instance unchanged.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;

public class CostTableItemCreator {

	private BaseItem owner;
	private BaseItem instance;
	private Class<?> createType;
	
	public CostTableItemCreator(BaseItem owner) {
		this.owner = owner;
		if (owner instanceof DayWorkCost) {
			createType = DayWorkCostItem.class;
		} else if (owner.getOwner() instanceof DayWorkCostItem) {
			createType = DayWorkCostItem.class;
		}
	}

	public BaseItem getOwner() {
		return owner;
	}

	public BaseItem getInstance() {
		return instance;
	}

	public Class<?> getCreateType() {
		return createType;
	}

	
	public BaseItem createInstance() {
		if (owner.getClass() == DayWorkCost.class) {
			instance = new DayWorkCostItem();
			owner.add(instance);
			return instance;
		}
		return null;
	}
}
