/*
 * Opens the grouped-listing Excel import dialog from one of two entry points: a cost item picked
 * in a listing grid, or a unit project node. Both entry points first ask the project's QuotaHelper
 * whether a quota may be added, and return silently when it may not.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaHelper;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Excel导入动作
 */
public final class ExcelImportAction {

	public void run(ListingGridComposite owner, CostItem ci) {
		CostItem costItem = ci;
		// The project is read from the item's root, so the item must sit in a Project tree. The
		// quota check runs before a Caption is swapped for its owner.
		Project project = (Project) ci.getRoot();
		// 判断是否可以增加限额设计指标
		QuotaHelper quotaHelper = project.getQuotaHelper();
		if (!quotaHelper.canAddQuota()) {
			return;
		}
		
		if (ci instanceof Caption) {
			costItem = (CostItem) ci.getOwner();
		}
		// Only a GrpListing or StepCost target opens the dialog, and any other item does nothing.
		// The dialog gets the resolved target, its runtime class and the item that was originally
		// clicked.
		if (costItem instanceof GrpListing
				|| costItem instanceof StepCost) {
			// 分组清单,分部分项导入
			GrpListingExcelImportDialog dialog = new GrpListingExcelImportDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell(), costItem, costItem.getClass(), ci);
			dialog.open();
		}
	}

	/**
	 * 从单位工程节点导入Excel
	 */
	public void run(UnitProject unitProject) {
		ProjectDetailView projectDetailView = ProjectViewUtils
				.getActiveProjectDetailView();
		if (projectDetailView == null) {
			return;
		}
		// The project comes from the active detail view, not from the unitProject argument.
		Project project = projectDetailView.getProject();
		QuotaHelper quotaHelper = project.getQuotaHelper();
		if (!quotaHelper.canAddQuota()) {
			return;
		}
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		if (projectDetailView.isFeeTabItemDirty()) {
			DialogAssistant.openInfomation("费用设置尚未应用，请先应用或取消费用设置再进行导入。");
			return;
		}
		GrpListingExcelImportDialog dialog = new GrpListingExcelImportDialog(
				shell, unitProject);
		dialog.open();
	}

}
