/*
 * Restores the default fee category (取费类别) of the quotas under the first selected tree node. A
 * Caption supplies its related quotas, and any other item supplies quota children found by class.
 * BatchRestoreQFLBUtil, bound to the owning Project, checks those quotas. If any qualify,
 * BatchRestoreQFLBDialog opens on that util and the views are refreshed afterwards. Otherwise an
 * information message is shown.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.quota.qflb.BatchRestoreQFLBDialog;
import com.drametia.atom.shell.quota.qflb.BatchRestoreQFLBUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 恢复定额取费类别
 *
 */
public class RestoreQFLBAction extends ProjectTreeAction 
{
	
	/**
	 * Holds the concrete ProjectTreeComposite so its getShell and openInformation can be called,
	 * since the constructor also hands it to the base class.
	 */
	private ProjectTreeComposite projectTreeComposite;

	public RestoreQFLBAction(ProjectTreeComposite prjTreeProvider, ProjectActionGrp prjActionGrp) {
		super(prjTreeProvider, prjActionGrp);
		this.projectTreeComposite = prjTreeProvider;
		setText("恢复默认取费类别");
	}
	
	@Override
	public void run() {
		CostItem sel = this.prjTreeProvider.getFirstSelectItem();
		List<? extends BaseItem> bList = null;
		// Captions take their quotas from getRelatedQuotaChildren, not from a child search.
		if(sel instanceof Caption) {
			bList = ((Caption) sel).getRelatedQuotaChildren();
		} else {
			bList = sel.getChildItemByClass(new Class[] { Quota.class }, new Class[] { Quota.class });
		}
		if(CollectionUtil.isEmpty(bList)) {
			projectTreeComposite.openInformation("当前节点下没有定额，无法进行恢复默认取费类别。");
			return;
		}
		IBaseItem root = sel.getRoot();
		// The action stops silently when the node's root is not a Project, because the util needs
		// one.
		if (!(root instanceof Project))
			return;
		// 批量恢复定额层默认取费类别
		BatchRestoreQFLBUtil util = new BatchRestoreQFLBUtil((Project) root);
		List<Quota> qList = new ArrayList<>();
		for(BaseItem bItem : bList)
			qList.add((Quota)bItem);
		// checkQuotas gets the composite's shell and decides whether the dialog opens. A false
		// result leads only to the "nothing to restore" message.
		if(util.checkQuotas(qList, projectTreeComposite.getShell())) {
			BatchRestoreQFLBDialog dialog = new BatchRestoreQFLBDialog(projectTreeComposite.getShell(), util);
			dialog.open();
			
			// Runs once dialog.open returns, whatever the dialog outcome: it re-runs the
			// SELECTCOSTITEM action and refreshes all detail tabs so they reflect any restored
			// categories.
			prjActionGrp.runAction("SELECTCOSTITEM");
			prjTreeProvider.getProjectDetailView().refreshAllTabItems();
		} else 
			projectTreeComposite.openInformation("没有定额需要恢复取费类别。");
	}

}
