/*
 * Only the name is stored here. Subclasses decide membership for each Material, and beforeDelete
 * receives the whole Project so that a subclass can act on it before the group is removed.
 */
package com.drametia.atom.cost.business.materialgroup;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;

/**
 * 材料分组：按名称区分，由子类判断材料是否属于本组
 */
public abstract class MaterialGroup {

	/**
	 * 分组名称
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 材料是否属于本组
	 */
	public abstract boolean isGroupMaterial(Material material);

	/**
	 * 分组删除前执行，默认无操作
	 */
	public void beforeDelete(Project project) {
	}
}
