/*
 * Hooks that extensions implement for project handling: opening audits, switching manager mode,
 * material discount price tools and setting up audit action sets.
 */
package com.drametia.atom.shell.project.intf;

import com.drametia.atom.cost.business.project.Project;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 提供项目处理扩展接口
 */
public interface IProjectExtendIntf {
    void auditOpen(Project project);

	// 切换管理模式相关处理
	void switchManager(IEventHandler handler, ToolBar toolBar);

	// 材料折扣价相关处理
	void switchMateFunc(Project project, ToolBar toolBar, GridTreeViewer gridTreeViewer);

	// 初始化actionset
	void iniAuditActionSet();
}
