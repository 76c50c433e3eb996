/*
 * Restores the default rates of independently charged quotas under the first selected tree node.
 * Quotas are gathered the same way as in the fee-category restore: a Caption uses its related
 * quotas, any other item is searched for Quota children. RestoreQuotaDefRateUtil, bound to the
 * root Project, checks them, and RestoreQuotaDefRateDialog opens only when that check passes.
 * After the dialog returns, the SELECTCOSTITEM action runs and every detail tab refreshes.
 * Messages go through DialogAssistant and the active shell, not through the tree composite.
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
import com.drametia.atom.shell.quota.rate.RestoreQuotaDefRateDialog;
import com.drametia.atom.shell.quota.rate.RestoreQuotaDefRateUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class RestoreQuotaDefRateAction extends ProjectTreeAction {
	
	/**
	 * The constructor passes only the provider to the base class, so the action group this action
	 * re-runs is kept here.
	 */
	private ProjectActionGrp prjGrp;

	public RestoreQuotaDefRateAction(IProjectTreeCompositeProvider prjTreeProvider, ProjectActionGrp prjGrp) {
		super(prjTreeProvider);
		this.prjGrp = prjGrp;
		setText("恢复独立取费定额默认费率");
	}

	@Override
	public void run() {
		CostItem sel = this.prjTreeProvider.getFirstSelectItem();
		List<? extends BaseItem> bList = null;
		if(sel instanceof Caption) {
			bList = ((Caption) sel).getRelatedQuotaChildren();
		} else {
			bList = sel.getChildItemByClass(new Class[] { Quota.class }, new Class[] { Quota.class });
		}
		// An empty or null quota list ends the action with a message before the project root is
		// looked up.
		if(CollectionUtil.isEmpty(bList)) {
			DialogAssistant.openInfomation("当前节点下没有定额，无法进行恢复独立取费定额默认费率。");
			return;
		}
		IBaseItem root = sel.getRoot();
		// A non-Project root ends the action without any message.
		if (!(root instanceof Project))
			return;
		// 批量恢复独立取费定额默认费率
		RestoreQuotaDefRateUtil util = new RestoreQuotaDefRateUtil((Project) root);
		List<Quota> qList = new ArrayList<>();
		for(BaseItem bItem : bList)
			qList.add((Quota)bItem);
		// Both the check and the dialog use the currently active shell.
		if(util.checkQuotas(qList, ShellUtils.getActiveShell())) {
			RestoreQuotaDefRateDialog dialog = new RestoreQuotaDefRateDialog(ShellUtils.getActiveShell(), util);
			dialog.open();
			
			// Runs after the dialog returns regardless of its result, so the selection action and
			// tab refresh always follow a passed check.
			prjGrp.runAction("SELECTCOSTITEM");
			prjTreeProvider.getProjectDetailView().refreshAllTabItems();
		} else 
			DialogAssistant.openInfomation("没有定额需要恢复默认费率。");
	}

}
