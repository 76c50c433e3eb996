/*
 * Holds the cost item that the shown equipment belongs to. It derives the project, its parameters
 * and recalculation from that item, and falls back to the active project when no item is set or
 * its root is not a Project.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

/**
 * 设备的取值显示器：设备属于当前工程项（costItem），修改设备后重算工程。
 */
public class EquipmentGetterDataViewer extends BaseItemGetterDataViewer {

	/** 设备所属的工程项 */
	protected CostItem costItem;

	public CostItem getCostItem() {
		return costItem;
	}

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

	/**
	 * 设备所在的工程：所属工程项的根工程，没有时为当前活动工程
	 */
	protected Project getProject() {
		// If the cost item's root is not a Project, the active project is used instead, which may
		// differ from the item's own tree.
		if (costItem != null && costItem.getRoot() instanceof Project) {
			return (Project) costItem.getRoot();
		}
		return ProjectHelperManager.getInstance().getActiveProject();
	}

	/**
	 * 工程参数；没有工程时为 null
	 */
	protected IProjectParam getProjectParam() {
		Project project = getProject();
		return project == null ? null : project.getProjectParam();
	}

	/**
	 * 重算工程
	 */
	protected void projectCalc() {
		// With no project found, nothing is recalculated and no error is raised.
		Project project = getProject();
		if (project != null) {
			project.calc();
		}
	}
}
