/*
 * Helpers for the workbench's active view part that act only when it is a ProjectDetailView;
 * otherwise the title update does nothing and the getter returns null.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.basic.ui.workbench.ViewInternalUtil;

import org.eclipse.ui.IWorkbenchPart;

public class ProjectDetailViewUtil {

	/**
	 * 刷新造价计算项目详情界面Title信息
	 * @param prjName 项目地址
	 */
	public static void updateViewTitle(String prjName){
		IWorkbenchPart activeViewPart = ViewInternalUtil.getActiveViewPart();
		if(activeViewPart instanceof ProjectDetailView)
		{
			ProjectDetailView projectDetailView = (ProjectDetailView) activeViewPart;
			projectDetailView.updataPartTitle(prjName);
			// Besides the part title, the project tree's grid viewer is refreshed.
			projectDetailView.getProjectTreeComposite().getGridTreeViewer().refresh();
		}
	}
	
	/**
	 * 返回当前激活的项目详情编辑视图
	 * @return ProjectDetailView
	 */
	public static ProjectDetailView getProjectDetailView(){
		IWorkbenchPart activeViewPart = ViewInternalUtil.getActiveViewPart();
		if(activeViewPart instanceof ProjectDetailView)
		{
			return (ProjectDetailView) activeViewPart;
		}
		return null;
	}
}
