/*
 * Lets FBJ dialogs hand their panels the project, the selected node, the current FBJ cost tab
 * version, and a way to refresh the project tree.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;

public interface IFBJProvider {
	/**
	 * 获取发包价工程
	 */
	public Project getProject();
	/**
	 * 获取当前选择的工程节点
	 */
	public CostItem getCurrentItem();
	/**
	 * 获取当前发包价版本
	 */
	public FBJCostTab getCurrentFBJCostTab();
	/**
	 * 刷新发包价工程树
	 */
	public void refreshPrjGridTreeViewer();
}
