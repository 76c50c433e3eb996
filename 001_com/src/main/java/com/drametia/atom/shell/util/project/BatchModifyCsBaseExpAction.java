/*
 * Opens the dialog for batch editing base expressions of one cost item in a project.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.dialog.BatchModifyCsBaseExpDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * 描述: 批量修改基数表达式
 * 
 */
public class BatchModifyCsBaseExpAction {

	public void setQtyCoef(Shell shell, Project project, CostItem item) {
		// 判断项目和子目是否有效
		if (checkAndFillViaItem(shell, project, item)) {
			BatchModifyCsBaseExpDialog dialog = new BatchModifyCsBaseExpDialog(shell, project);
			dialog.setItem(item);
			dialog.open();
		}
	}

	// 判断当前已选择项目和子目
	private boolean checkAndFillViaItem(Shell shell, Project project, CostItem item) {
		// 项目或子目不能为空
		if (null == project || null == item) {
			// A null project or item returns false, so setQtyCoef opens nothing and shows no
			// message.
			return false;
		}
		return true;
	}
}
