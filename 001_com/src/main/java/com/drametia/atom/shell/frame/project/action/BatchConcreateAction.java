/*
 * Collects the Quota entries under the first selected tree node and keeps only those that
 * ConcreteAdjustUtil reports as supporting simple concrete adjustment. It then opens
 * BatchConcreteAdjustDialog on the remaining quotas. When the user confirms, the action reruns
 * SELECTCOSTITEM and refreshes all detail tabs.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.concrete.composite.BatchConcreteAdjustDialog;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;

public class BatchConcreateAction extends ProjectTreeAction {

	public BatchConcreateAction(IProjectTreeCompositeProvider prjTreeProvider, ProjectActionGrp prjActionGrp) {
		super(prjTreeProvider, prjActionGrp);
		this.setText("批量砼换算");
	}

	@Override
	public void run() {
		// The helper has already shown a message when the node has no quotas, so the action
		// returns here without a second message.
		List<com.drametia.atom.cost.business.listing.Quota> quotas = getSelectItemsQuota(getText());
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}

		// Removing through the iterator avoids a ConcurrentModificationException. The list is a
		// fresh ArrayList, so removing entries does not change the tree.
		Iterator<Quota> iterator = quotas.iterator();
		while (iterator.hasNext()) {
			Quota quota = iterator.next();
			if (!ConcreteAdjustUtil.isSupportSimpleConcreteAdj(quota)) {
				iterator.remove();
			}
		}
		// For example, five quotas with no concrete material are all filtered out, and this
		// message is shown instead of the dialog.
		if (CollectionUtil.isEmpty(quotas)) {
			DialogAssistant.openInfomation("当前节点下的定额不包含砼材料，无法批量定额砼换算。");
			return;
		}


		BatchConcreteAdjustDialog dialog = new BatchConcreteAdjustDialog(ShellUtils.getActiveShell(),quotas);
		if(dialog.open() == Dialog.OK) {
			prjActionGrp.runAction("SELECTCOSTITEM");
			prjTreeProvider.getProjectDetailView().refreshAllTabItems();
		}
	}

	/**
	 * Always returns a list and never null. The list is empty when no quotas were found, which is
	 * the only case that shows a message, or when the root is not a Project.
	 */
	public List<Quota> getSelectItemsQuota(String opName){
		List<Quota> qList = new ArrayList<>();
		CostItem sel = prjTreeProvider.getFirstSelectItem();
		List<? extends BaseItem> bList = null;
		if(sel  instanceof Caption){
			bList = ((Caption) sel).getRelatedQuotaChildren();
		}else{
			bList = sel.getChildItemByClass(new Class[] { Quota.class }, new Class[] { Quota.class });
		}
		if (CollectionUtil.isEmpty(bList)) {
			DialogAssistant.openInfomation(String.format("当前节点下没有定额，无法%s。",opName));
			return qList;
		}
		// A node whose root is not a Project yields an empty list with no message.
		IBaseItem root = sel.getRoot();
		if (!(root instanceof Project)) {
			return qList;
		}
		for (BaseItem bItem : bList) {
			qList.add((Quota) bItem);
		}
		return qList;
	}
}
