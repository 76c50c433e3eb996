/*
 * Workbench action that lets the user choose fee rates in SetMinFeeRateDialog and applies them to
 * the active project in bulk. On OK, run passes the dialog's name/model tuple and two flags to
 * doApplyByFixRate. That method builds a service, sets the rates, runs calcSDGCFRate, renames the
 * adjust-rate file, notifies and recalculates the project, and then refreshes the open views. A
 * null tuple selects the recover service instead of the set service, so the same path both applies
 * and restores rates.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.feerate.batch.SetMinFeeRateDialog;
import com.drametia.atom.shell.frame.CTabItem.RateTabCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.feerate.service.BatchRecoverFeeRateServiceImpl;
import com.drametia.mole.feerate.service.BatchSetFeeRateModel;
import com.drametia.mole.feerate.service.BatchSetFeeRateServiceImpl;
import com.drametia.mole.feerate.service.IBatchSetFeeRateService;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 通过固定费率调整
 */
public class AdjustByFixRateAction implements IWorkbenchWindowActionDelegate{

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void run(IAction action) {
		// Assumes an active project helper exists, since getProject is called on it with no null
		// check.
		ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
		Project curProject =ph.getProject();
		SetMinFeeRateDialog feeRateDialog = new SetMinFeeRateDialog(ShellUtils.getActiveShell(), curProject);
		if(feeRateDialog.open() == Dialog.OK){
			Tuple<String, BatchSetFeeRateModel> model = feeRateDialog.getBatchSetFeeRateModel();
			doApplyByFixRate(model, feeRateDialog.isRemainUserRate(), feeRateDialog.isDealOwnerQuota());
		}
	}
	
	
	/**
	 * Re-reads the active project instead of taking it from run. The tuple may be null, and each
	 * use below guards it, so on the recover path the name and items passed on are null.
	 */
	private void doApplyByFixRate(Tuple<String, BatchSetFeeRateModel> model, boolean remainUserRate, boolean dealOwnerQuota){
		ProjectHelper ph = ProjectHelperManager.getInstance().getActiveProjectHelper();
		Project curProject =ph.getProject();
		IBatchSetFeeRateService batchSetFeeRateService = buildBatchSetFeeRateService(model, curProject, remainUserRate, dealOwnerQuota);
		// The service receives null as its model when recovering, and the same null goes to
		// calcSDGCFRate.
		batchSetFeeRateService.batchSetFeeRate(model == null ? null : model.right());
		
		//计算社会劳动保障费、民工工伤保险、社会保障费用
		batchSetFeeRateService.calcSDGCFRate(curProject, model == null ? null : model.right());
		
		// For example, a tuple ("file A", model) gives the name "file A" and the model's option
		// items; a null tuple gives null for both.
		String name = model == null ? null : model.left();
		List<FeeRateDictOption> items = model == null ? null : model.right().getItems();
		curProject.changeAdjustRateFileName(name, items);
		// The down-message notification is sent first and calc runs after it, so totals reflect
		// the rates just set.
		curProject.calcNotify(curProject, IMessage.MsgType.DOWNMSG_TYPE);
		curProject.calc();
		
		//费率调整后重新设置表格的输入
		refresh();
	}
	
	/**
	 * The two dialog flags configure only the set service; the recover service is built from the
	 * project alone.
	 */
	private IBatchSetFeeRateService buildBatchSetFeeRateService(Tuple<String, BatchSetFeeRateModel> model, Project curProject, boolean remainUserRate, boolean dealOwnerQuota){
		if(model == null){
			return new BatchRecoverFeeRateServiceImpl(curProject);
		} else {
			return new BatchSetFeeRateServiceImpl(curProject, remainUserRate, dealOwnerQuota);
		}
	}
	
	
	/**
	 * Does nothing when no project detail view is active. Otherwise it refreshes the project tree
	 * and each rate tab, and skips other tab kinds.
	 */
	private void refresh(){
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if(view == null){
			return;
		}
		
		view.getProjectTreeComposite().refresh();
		CTabItem[] cTabItems = view.getTabItems();
		if(CollectionUtil.isEmpty(cTabItems)){
			return;
		}
		for(CTabItem cTabItem:cTabItems){
			if(cTabItem instanceof RateTabCTabItem){
				((RateTabCTabItem)cTabItem).refresh();
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}
}
