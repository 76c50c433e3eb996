/*
 * Selects materials by explicit membership: a material belongs when its set of group ids contains
 * this group's id.
 */
package com.drametia.atom.cost.business.materialgroup;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;

import java.util.Set;

public class SpecifyGroup extends MaterialGroup {

	/**
	 * 用于在被分组的材料中添加标记的id
	 * */
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void beforeDelete(Project project) {
		MaterialList materialGroupList = project.getMaterialList();
		for (BaseItem baseItem : materialGroupList.getChildren()) {
			if (baseItem instanceof Material) {
				((Material) baseItem).removeGroupID(getId());
			}
		}
	}

	@Override
	public boolean isGroupMaterial(Material material) {
		Set<Integer> groupID = material.getGroupID();
		// A null or empty id set means the material belongs to no specify group.
		if (groupID == null || groupID.isEmpty()) {
			return false;
		}
		return groupID.contains(id);
	}
}
