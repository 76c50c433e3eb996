/*
 * Collects every Quota under the first selected tree node and opens AdjustRCJDialog on them as an
 * array. When the user confirms, the action reruns the SELECTCOSTITEM action and refreshes all
 * tabs of the project detail view.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.quotaconv.AdjustRCJDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;

public class BatchAdjustRCJAction extends ProjectTreeAction {

	public BatchAdjustRCJAction(IProjectTreeCompositeProvider prjTreeProvider, ProjectActionGrp prjActionGrp) {
		super(prjTreeProvider, prjActionGrp);
		this.setText("批量调整人材机");
	}

	@Override
	public void run() {
		List<com.drametia.atom.cost.business.listing.Quota> quotas = getSelectItemsQuota(getText());
		// The null result (no quotas found) and the empty result (the root is not a Project) both
		// end here with the same message.
		if (CollectionUtil.isEmpty(quotas)) {
			DialogAssistant.openInfomation(String.format("当前节点下没有定额，无法%s。",getText()));
			return;
		}

		AdjustRCJDialog dialog = new AdjustRCJDialog(ShellUtils.getActiveShell(),quotas.toArray(new Quota[0]));
		if(dialog.open() == Dialog.OK) {
			prjActionGrp.runAction("SELECTCOSTITEM");
			prjTreeProvider.getProjectDetailView().refreshAllTabItems();
		}
	}

	/**
	 * Returns null when no quotas were found. Returns an empty list when the selected node's root
	 * is not a Project. Otherwise returns a list with each Quota.
	 */
	public List<Quota> getSelectItemsQuota(String opName){
		List<Quota> qList = new ArrayList<>();
		CostItem sel = prjTreeProvider.getFirstSelectItem();
		List<? extends BaseItem> bList = null;
		// For a Caption, its related quota children are used instead of a search through its child
		// items.
		if(sel  instanceof Caption){
			bList = ((Caption) sel).getRelatedQuotaChildren();
		}else{
			bList = sel.getChildItemByClass(new Class[] { Quota.class }, new Class[] { Quota.class });
		}
		IBaseItem root = sel.getRoot();
		// The root is checked only after the candidates are collected, so a node outside a Project
		// yields an empty list even when it has quotas.
		if (!(root instanceof Project)) {
			return qList;
		}
		if (CollectionUtil.isEmpty(bList)) {
			return null;
		}
		for (BaseItem bItem : bList) {
			qList.add((Quota) bItem);
		}
		return qList;
	}
}
