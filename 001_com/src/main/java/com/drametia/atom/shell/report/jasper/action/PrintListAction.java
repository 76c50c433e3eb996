/*
 * Base action for print-list operations on one focused report item. run finds the first selected
 * item and its parent, lets a subclass change the parent in doAction, records the change and then
 * refreshes the view. Selection and refresh both come from one object, which the generic
 * constructor requires to implement both interfaces. When the parent is a scheme, a non-project
 * scheme is flagged as modified, while a project scheme is written back to the active project
 * through ReportAssistant.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.assistant.ReportAssistant;
import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.shell.report.jasper.listener.IReportItemSelectionListener;
import com.drametia.basic.ui.widget.intf.IUpdateUINotify;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.jface.action.Action;

public class PrintListAction extends Action {
	
	protected IReportItemSelectionListener selectionListener;
	protected IUpdateUINotify updateNotify;
	
	/**
	 * @param selectionListener 必须实现 IUpdateUINotify 接口
	 */
	public <E extends IReportItemSelectionListener & IUpdateUINotify> PrintListAction(E selectionListener) {
		this.selectionListener = selectionListener;
		// The cast cannot fail because E is bounded by IUpdateUINotify; keeping a second typed
		// reference avoids casting at each refresh.
		this.updateNotify = (IUpdateUINotify) selectionListener;
	}
	
	public void run(){
		// The view is refreshed even when doRun returns early, for example when nothing is
		// selected.
		doRun();
		//刷新视图
		updateUI();
	}
	
	/**
	 * 刷新视图
	 */
	private void updateUI(){
		if(updateNotify!=null){
			updateNotify.refreshAll();
		}
	}

	/**
	 * 执行单个文档选项动作入口
	 */
	protected void doRun(){
		if(selectionListener==null){
			return ;
		}
		
		// 仅仅支持单选操作，获取焦点项进行处理
		ReportItem focusItem = selectionListener.getFirstSelectItem();
		if(focusItem==null){
			return;
		}
		
		ReportData parent = focusItem.getParent();
		// An item without a parent is left unchanged, and afterDoAction is not reached.
		if (parent == null) {
			return;
		}
		
		//由子类执行具体动作
		doAction(parent,focusItem);
			
		//处理后续Action
		afterDoAction(parent);
		
	}

	/**
	 * 根据不同Action处理
	 */
	protected void afterDoAction(ReportData parent) {
		//对于普通方案 设置方案和数据发生了更改，
		if(!(parent instanceof ReportSchemeItem)){
			return ;
		}
		
		ReportSchemeItem schemeItem = (ReportSchemeItem) parent;
		
		// A non-project scheme is only flagged as modified, while a project scheme is stored into
		// the project straight away.
		if(!schemeItem.isProjectScheme()){
			schemeItem.setModfiy(true);
		}
		else{
			// The active project is looked up when the action runs, so the scheme goes to
			// whichever project is active at that moment.
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			// 项目关联方案，刷新实时到工程文档中
			ReportAssistant.setProjectScheme(project, schemeItem);
		}
	}
	
	/**
	 * 支持覆盖
	 */
	protected void doAction(ReportData parent,ReportItem focusItem){
		
		
	}
}
