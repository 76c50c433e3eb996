/*
 * Opens the batch quota replacement dialog for the quotas under the selected tree node. It derives
 * the unit project type and a flag from the project's cost quota name, builds replacement models
 * from one fixed database name, shows the dialog, and then closes the replacement utility's
 * connections.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.quota.batch.QuotaBatchReplaceDialog;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.shell.quota.batch.util.QuotaBatchReplaceUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

/**
 * 批量替换定额
 *
 */
public class BatchReplaceQuotaAction extends Action {

	/** 工程树 */
	private IProjectTreeCompositeProvider prjTreeProvider;

	/**
	 * Stores only the tree provider; the selection and the project are read from it each time the
	 * action runs.
	 */
	public BatchReplaceQuotaAction(IProjectTreeCompositeProvider prjTreeProvider) {
		this.prjTreeProvider = prjTreeProvider;
	}

	@Override
	public void run() {
		this.doQuotaBatchReplace();
	}

	private void doQuotaBatchReplace() {
		
		CostItem costItem = this.prjTreeProvider.getFirstSelectItem();
		List<Quota> quotas = null;
		String unitProjectType = null;
		String prjCostQuotaName = this.prjTreeProvider.getProject().getCostQuotaName();
		// The flag is true when the project's cost quota name contains "17" anywhere, and the name
		// must not be null.
		boolean is17Quota = prjCostQuotaName.indexOf("17") >= 0;
		
		// The type comes from the selection itself or from its owning UnitProject; it stays null
		// when neither exists.
		if (costItem instanceof UnitProject) {
			unitProjectType = ((UnitProject) costItem).getUnitProjectType();
		} else if (costItem.getOwnerByClass(UnitProject.class) instanceof UnitProject) {
			unitProjectType = costItem.getOwnerByClass(UnitProject.class).getUnitProjectType();
		}
		
		// A Caption uses its related quota children; any other node has its Quota children
		// filtered and cast.
		if (costItem instanceof Caption) {
			quotas = ((Caption) costItem).getRelatedQuotaChildren();
		} else {
			quotas = TypeCastUtil.filterAndCastToType(costItem.getChildItemByClass(Quota.class), Quota.class);
		}
		if (CollectionUtil.isEmpty(quotas)) {
			DialogAssistant.openInfomation("当前节点下没有定额，无法进行定额批量替换。");
			return;
		}
		// Models are generated against this single fixed database name.
		List<String> dbNames = new ArrayList<>();
		dbNames.add("安装02转12");
		this.doReplace(quotas, dbNames, unitProjectType, is17Quota);
		// Connections are closed once doReplace returns, which happens after the dialog's open
		// call; the early return on an empty list skips this step.
		QuotaBatchReplaceUtil.closeAllConnect();
	}

	/**
	 * Builds one model per quota via QuotaBatchReplaceUtil, then passes the models, the quotas,
	 * the type and the flag to the dialog.
	 */
	private void doReplace(List<Quota> quotas, List<String> dbNames, String unitProjectType, boolean is17Quota) {
		List<QuotaBatchReplaceModel> models = QuotaBatchReplaceUtil.genQuotaBatchReplaceModel(quotas, dbNames, true);

		// open dialog
		QuotaBatchReplaceDialog dialog = new QuotaBatchReplaceDialog(models, quotas, unitProjectType, is17Quota);
		dialog.open();
	}

}
