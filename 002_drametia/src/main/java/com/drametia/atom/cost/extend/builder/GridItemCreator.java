/*
 * Creates a child row under a grid owner item. The child's class either comes from a fixed table
 * keyed on the owner's exact class or is supplied by the caller. createInstance reflectively
 * instantiates that class, appends the new object to the owner, sets its owner and keeps it as the
 * current instance. Subclasses can change where the new child is placed.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.util.IBaseItemCreator;

public class GridItemCreator implements IBaseItemCreator {

	protected BaseItem owner;
	protected BaseItem instance;
	protected Class<?> createType;

	public GridItemCreator(BaseItem owner) {
		this.owner = owner;

		// 创建子节点的类型
		if ((GrpListing.class) == owner.getClass() || (StepCost.class) == owner.getClass()) {
			this.createType = Listing.class;
		} else if ((Listing.class) == owner.getClass()) {
			this.createType = Quota.class;
		} else if ((DayWorkCostItem.class) == owner.getClass()) {
			this.createType = DayWorkCostItem.class;
		} else if ((DayWorkCost.class) == owner.getClass()) {
			this.createType = DayWorkCostItem.class;
		} else if ((EquipModel.class) == owner.getClass()) {
			this.createType = EquipModel.class;
		}
	}

	public GridItemCreator(BaseItem owner, Class<?> createType) {
		this.owner = owner;
		this.createType = createType;
	}

	/**
	 * Any failure, including a null type or a class that is not a BaseItem, is swallowed and
	 * returns null. Children are added to the end of the owner; the subclass below inserts at a
	 * position instead.
	 */
	public BaseItem createInstance() {
		try {
			this.instance = (BaseItem) createType.newInstance();
			owner.add(this.instance);
			instance.setOwner(owner);
			return instance;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public BaseItem getInstance() {
		return this.instance;
	}

	public BaseItem getOwner() {
		return owner;
	}

	public void setOwner(BaseItem owner) {
		this.owner = owner;
	}

	public Class<?> getCreateType() {
		return createType;
	}

}
