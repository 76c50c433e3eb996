/*
 * Minimal read access to a project tree: its grid viewer, current selection, owning project and
 * first selected cost item.
 */
package com.drametia.atom.shell.frame.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public interface ISimpleProjectTreeProvider {
	
	/**
	 * 获取当前表格框架
	 * @return
	 */
	GridTreeViewer getGridTreeViewer();
	
	
	/**
	 * 获取当前选择的费用项
	 * @return
	 */
	ISelection getSelection();
	
	/**
	 * 获取项目
	 * @return
	 */
	Project getProject();
	
	/**
	 * 获取第一个选中的费用项
	 * @return
	 */
	CostItem getFirstSelectItem();

}
