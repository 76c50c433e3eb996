/*
 * Converts a project's 08-definition listings to their mapped replacements inside a progress
 * dialog, then recalculates the project and refreshes its detail view. Either run derives the
 * project and its listings from the cost item's root, or a caller builds the action with project
 * and listings and calls replace directly. ListingBatchReplaceUtil decides per listing whether a
 * replacement exists and which remark and system unit apply. This class applies those decisions,
 * puts the old features back, and rescales the quantity formula when the unit changes.
 */
package com.drametia.atom.shell.listing.batch;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ListingBatchReplaceAction {

	/**
	 * When false, ListingBatchReplaceUtil builds no conversion remarks.
	 */
	private boolean needRemark;
	/**
	 * Listing definition passed to the service query that fetches each replacement.
	 */
	private String listingDef;
	private List<Listing> listings;
	private CostItem costItem;
	private Project project;
	
	public ListingBatchReplaceAction(boolean needRemark, String listingDef, CostItem costItem) {
		this.needRemark = needRemark;
		this.listingDef = listingDef;
		this.costItem = costItem;
	}
	
	public ListingBatchReplaceAction(boolean needRemark, String listingDef, List<Listing> listings, Project project) {
		this.needRemark = needRemark;
		this.listingDef = listingDef;
		this.listings = listings;
		this.project = project;
	}

	
	public void run() {
		IBaseItem root = costItem.getRoot();
		// Only a cost item whose root is a Project can be converted; anything else returns with no
		// dialog and no recalculation.
		if( !( root instanceof Project ) ){
			return ;
		}
		this.project = (Project)root;
		this.listings = project.getChildrenByClass(Listing.class);
		
		//替换
		replace();
		
	}
	
	public void replace() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// With no listings nothing is shown, recalculated or refreshed.
		if(CollectionUtil.isEmpty(listings)){
			return ;
		}
		ProgressDialog dialog = new ProgressDialog(shell, "08清单转13清单数据");
		boolean completed = true;
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在转换清单数据… …", IProgressMonitor.UNKNOWN);
					doReplaceListing();
					monitor.done();
				}
				
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// A failure inside the conversion marks the run incomplete, while an interruption
			// still counts as completed; afterReplaceListing runs in both cases.
			completed = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		afterReplaceListing(shell, completed);
	}
	
	private void afterReplaceListing(Shell shell, boolean completed) {
		// Runs after every dialog attempt, so listings changed before a failure are still
		// recalculated and shown.
		ToolbarStatusHelper.diposeUndoRedoAction(project);
		if(project.isInAuditing()) {
			project.calcAuditNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		}
		project.calc();
		ProjectDetailView detailView = ProjectViewUtils.getActiveProjectDetailView();
		if (detailView != null) {
			detailView.refreshAllTabItems();
		}
		if (completed) {
			DialogAssistant.openInfomation("数据转换完成！");
		} else {
			DialogAssistant.openError("数据转换未完成！");
		}
	}
	
	private void doReplaceListing() {
		List<ListingReplaceModel> listingReplaceModels = ListingBatchReplaceUtil.genListingReplaceModels(project, listings, listingDef, needRemark);
		if(CollectionUtil.isEmpty(listingReplaceModels)) {
			return ;
		}
		for(ListingReplaceModel model:listingReplaceModels) {
			ListingDataModel newLisingModel = model.getNewLisingModel();
			// A null new model means no replacement was found; the old listing then only receives
			// the remark, if one was built.
			if(newLisingModel == null) {
				//没找到替换数据
				Listing oldListing = model.getOldListing();
				//只是设置备注
				if(!StringUtil.isStringEmptyOrNull(model.getRemark())) {
					oldListing.setRemark(model.getRemark());
				}
				continue;
			}
			Listing oldListing = model.getOldListing();
			// Unit and features are captured before the replacement, so the old features can be
			// put back on the returned listing and the old unit compared with the new one.
			String oldUnit = oldListing.getCalcUnit();
			List<String> backupFeatures = oldListing.getFeatures();
			Listing listing = (Listing) ListingInsertAndReplaceUtil.replaceDataViaDialog(oldListing, newLisingModel);
			if(!StringUtil.isStringEmptyOrNull(model.getRemark())) {
				listing.setRemark(model.getRemark());
			}
			if(!CollectionUtil.isEmpty(backupFeatures)) {
				listing.setFeatures(backupFeatures);
			}
			//多单位
			if(!StringUtil.isStringEmptyOrNull(model.getSysUnit())) {
				listing.setSysUnit(model.getSysUnit());
			}
			//设置系数
			setRatio(listing,oldUnit);
		}
	}
	
	private void setRatio(Listing listing,String oldUnit) {
		String newUnit = listing.getCalcUnit();
		// Example: a ratio of 1000 with a formula sum ratio of 2 gives 2000; a ratio of exactly 1
		// leaves the formula untouched, as does a listing without a formula.
		double ratio = UnitSyncUtil.getRatio(newUnit, oldUnit);
		if(ratio == 1) {
			return;
		}
		MultyFormula formula = listing.getFormula();
		if(formula == null) {
			return;
		}
		double formulaRatio = formula.getSumRatio();
		formula.setSumRatio(ratio*formulaRatio);
	}
}
