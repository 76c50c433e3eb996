/*
 * Workbench action that lets the user choose a range of cost items and opens the concrete
 * adjustment fee dialog for the quotas found there. run shows SelectRangeDialog and stops on
 * cancel or an empty selection. openConcreteFeeDialog then groups the range's quotas by fee type
 * through genSelQuotas. It either reports that none qualify or passes the grouping to
 * ConcreteFeeDialog.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.concrete.dialog.ConcreteFeeDialog;
import com.drametia.atom.shell.falleffective.SelectRangeDialog;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.handlers.IWorkbenchWindowHandlerDelegate;

public class BatchAdjConcreteFeeAction implements IWorkbenchWindowHandlerDelegate {

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {
		
	}

	@Override
	public void run(IAction action) {
		
		ProjectDetailView projectTreeView = ProjectViewUtils.getActiveProjectDetailView();
		//查找所选定额
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		SelectRangeDialog rangeDialog = new SelectRangeDialog(shell);
		if(rangeDialog.open() == Dialog.OK){
			List<CostItem> costItems = rangeDialog.getSelectCostItems();
			if(CollectionUtil.isEmpty(costItems)){
				return;
			}
			
			openConcreteFeeDialog(costItems, projectTreeView, rangeDialog.isIgnoreStepCost());
		}
	}
	
	
	private void openConcreteFeeDialog(List<CostItem> costItems , ProjectDetailView projectTreeView, boolean ignoreStepCost){
		
		Map<String, List<Quota>> selQuotas = genSelQuotas(costItems, ignoreStepCost);
		// An empty map means no selected quota matched either concrete fee test, or every
		// candidate was skipped as StepCost-owned.
		if(selQuotas.isEmpty()){
			DialogAssistant.openInfomation("所选的范围没有可执行混凝土调整费的定额！");
			return ;
		}
		
		ConcreteFeeDialog dialog = new ConcreteFeeDialog(ShellUtils.getActiveShell(), selQuotas);
		dialog.open();
		
	}
	
	
	/**
	 * 将定额按分类归类好
	 * @param costItems
	 * @param ignoreStepCost
	 * @return
	 */
	private Map<String, List<Quota>> genSelQuotas(List<CostItem> costItems, boolean ignoreStepCost){
		// The keys are the two fee-type labels used below. A quota that passes the
		// commercial-concrete test is never checked against the site-mixed one, so it lands in at
		// most one list. Quotas that match neither test are dropped.
		Map<String, List<Quota>> quotaSet = new HashMap<>();
		for(CostItem costItem:costItems){
			List<Quota> quotas = null;
			// Captions contribute their related quotas; other items contribute their Quota
			// children as returned by getChildrenByClass.
			if(costItem instanceof Caption){
				Caption caption =(Caption) costItem;
				quotas = caption.getRelatedQuotaChildren();
			} else {
				quotas = costItem.getChildrenByClass(Quota.class);
			}
			
			if(CollectionUtil.isEmpty(quotas)){
				continue;
			}
			
			for(Quota quota: quotas){
				StepCost owner =quota.getOwnerByClass(StepCost.class);
				// With ignoreStepCost set, any quota that has a StepCost owner is skipped.
				if(ignoreStepCost && owner != null){
					continue;
				}
				
				if(ConcreteAdjustUtil.matchSPHNTFeeQuota(quota)){
					// For example, two commercial-concrete quotas and one site-mixed quota give
					// {商品混凝土调整费: [q1, q2], 现拌混凝土调整费: [q3]}. A quota reached from two selected
					// items is added once per item.
					List<Quota> spQuotas = quotaSet.get("商品混凝土调整费");
					if(spQuotas == null){
						spQuotas = new ArrayList<>();
						quotaSet.put("商品混凝土调整费", spQuotas);
					}
					spQuotas.add(quota);
				} else if(ConcreteAdjustUtil.matchXBHNTFeeQuota(quota)){
					List<Quota> xbQuotas = quotaSet.get("现拌混凝土调整费");
					
					if(xbQuotas == null){
						xbQuotas = new ArrayList<>();
						quotaSet.put("现拌混凝土调整费", xbQuotas);
					}
					xbQuotas.add(quota);
				}
			}
		}
		
		return quotaSet;
		
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
