/*
 * Extends the basic project tree access with selection lists of cost items and quotas,
 * selection-change and tab-refresh hooks, and command execution, either single or as one named
 * macro of undoable commands.
 */
package com.drametia.atom.shell.frame.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;

public interface IProjectTreeCompositeProvider extends ISimpleProjectTreeProvider {
	
	/**
	 * 获取选中的费用项
	 * @return
	 */
	List<CostItem> getSelectCostItmes();
	
	/**
	 * 获取当前选择项变化
	 */
	void selectionChanged(ISelection selection);
	
	/**
	 * 刷新当前选中页签
	 */
	void refreshCurTabItem();
	
	/**
	 * 获取选中的定额
	 */
	List<Quota> getSelectQuotas();
	
	/**
	 * 执行命令
	 * @param uc
	 * @return
	 */
	Result execute(ICommand uc);
	
	/**
	 * 执行多个命令
	 * @param macroName
	 * @param commands
	 * @return
	 */
	Result executeAsMacro(String macroName, List<UndoableCommand> commands);

	/**
	 * Returns the detail view associated with this provider.
	 */
	ProjectDetailView getProjectDetailView();

}
