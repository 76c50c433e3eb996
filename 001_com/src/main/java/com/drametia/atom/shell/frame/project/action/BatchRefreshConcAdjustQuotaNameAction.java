/*
 * Rebuilds the names of the quotas under the selected node by replaying each adjustment's
 * name-conversion rule, starting from the name held in the quota's memento. For an adjustment
 * without a rule, the code reads material codes from its expressions and builds a rule when the
 * material has a concrete type. run gathers the quotas through getSelectItemsQuota and asks for
 * confirmation. It then walks each quota's adjustments in list order, writes the rebuilt name only
 * when at least one rule was derived, and finally refreshes the views. The changes go through
 * plain setters rather than the command history.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

/**
 * 刷新混凝土定额调整——替换算定额名称
 * <p>
 * refresh concrete name-conversion
 * </p>
 * <p>
 * 刷新混凝土定额调整-名称转换方式替换算定额名称的曾经编辑的内容
 * </p>
 */
public class BatchRefreshConcAdjustQuotaNameAction extends ProjectTreeAction {

	/**
	 * Takes the tree provider and the action group; the group is used later to re-run the
	 * SELECTCOSTITEM action after the names change.
	 */
	public BatchRefreshConcAdjustQuotaNameAction(IProjectTreeCompositeProvider prjTreeProvider,
			ProjectActionGrp prjActionGrp) {
		super(prjTreeProvider, prjActionGrp);
		setText("刷新砼换算定额名称");
	}

	@Override
	public void run() {
		List<Quota> quotas = this.getSelectItemsQuota(getText());
		Project project = this.prjTreeProvider.getProject();
		// An empty selection ends here silently, because getSelectItemsQuota has already shown its
		// own message for that case.
		if (project == null || CollectionUtil.isEmpty(quotas)) {
			return;
		}
		if (CollectionUtil.isEmpty(quotas)) {
			DialogAssistant.openInfomation("当前节点下无定额。");
			return;
		} else if (!DialogAssistant.openConfirm("刷新砼换算定额名称不可撤销，确定执行？")) {
			return;
		}

		// This is the project material list that resolves the code and sub-code pairs parsed from
		// the adjustment expressions.
		MaterialList materialList = project.getMaterialList();
		for (Quota quota : quotas) {
			QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
			// A quota with no adjustments keeps its current name untouched.
			if (quotaAdjustList.size() == 0) {
				continue;
			}

			// This flag becomes true only when a rule is derived from an expression, so replaying
			// existing rules alone never renames the quota.
			boolean hasConAdj = false;
			// 从备忘录中取定额原名称
			String oldQuotaName = quota.getQuotaMemoto().getName();
			// Each adjustment converts the result of the previous one, so reordering the
			// adjustment list changes the final name.
			for (QuotaAdjust quotaAdjust : quotaAdjustList.getAdjList()) {
				String nameConv = quotaAdjust.getQuotaNameConv();
				// An existing rule is replayed and the expression scan is skipped for that
				// adjustment, so a rule stored on an earlier refresh is reused rather than
				// rebuilt.
				if (!StringUtil.isStringEmptyOrNull(nameConv)) {
					oldQuotaName = QuotaAdjustDealer.convertQuotaName(oldQuotaName, nameConv);
					continue;
				}

				Tuples<String, IAdjustQuotaHandler> adjExprTuples = quotaAdjust.getAdjExprTuples();
				for (Tuple<String, IAdjustQuotaHandler> tuple : adjExprTuples) {
					String expr = tuple.left();
					if (!expr.contains("|")) {
						continue;
					}
					// Takes the text from two characters after the first bar up to the last
					// character. For example, with expr "X|[ABC_01]" the bar is at index 1, so
					// substring(3, 9) gives "ABC_01".
					String newCode = expr.substring(expr.indexOf("|") + 2, expr.length() - 1);
					String newSubCode = null;
					int index_subCode = newCode.indexOf("_");
					// Expressions whose code has no underscore are skipped. Otherwise the split at
					// the first underscore turns "ABC_01" into code "ABC" and sub-code "01".
					if (index_subCode < 0) {
						continue;
					}
					newSubCode = newCode.substring(index_subCode + 1, newCode.length());
					newCode = newCode.substring(0, index_subCode);

					Material mate = materialList.searchMaterial(newCode, newSubCode);
					// Only a material with a non-empty CType can drive a rule.
					if (StringUtil.isStringEmptyOrNull(mate.getCType())) {
						continue;
					}
					// The description is read from the working name, so it already reflects any
					// conversions applied earlier in the loop.
					String conDesc = ConcreteAdjustUtil.getQuotaConDescription(oldQuotaName);
					String newDesc = ConcreteAdjustUtil.getQuotaNewConDescription(conDesc, mate.getCType());
					if (StringUtil.isStringEmptyOrNull(newDesc)) {
						continue;
					}
					// When the current name has a description, the rule has the form "old|new";
					// otherwise the new description is prefixed with "<".
					if (!StringUtil.isStringEmptyOrNull(conDesc)) {
						nameConv = conDesc + "|" + newDesc;
					} else {
						nameConv = "<" + newDesc;
					}

					hasConAdj = true;
					// The derived rule is stored on the adjustment, so a later refresh takes the
					// replay branch above for it.
					quotaAdjust.setQuotaNameConv(nameConv);
					oldQuotaName = QuotaAdjustDealer.convertQuotaName(oldQuotaName, nameConv);
				}
			}
			if (hasConAdj) {
				quota.setName(oldQuotaName);
			}
		}

		// 刷新界面
		this.prjActionGrp.runAction("SELECTCOSTITEM");
		// The detail tabs are refreshed after SELECTCOSTITEM so they show the renamed quotas.
		this.prjTreeProvider.getProjectDetailView().refreshAllTabItems();
	}

	/**
	 * A Caption contributes its related quota children; any other node contributes the Quota items
	 * found beneath it. If none are found, an info dialog naming opName is shown. The method
	 * returns an empty list when the list is empty or when the selection's root is not a Project,
	 * and otherwise casts each item to Quota.
	 */
	public List<Quota> getSelectItemsQuota(String opName) {
		List<Quota> qList = new ArrayList<>();
		CostItem sel = this.prjTreeProvider.getFirstSelectItem();
		List<? extends BaseItem> bList = null;
		if (sel instanceof Caption) {
			bList = ((Caption) sel).getRelatedQuotaChildren();
		} else {
			bList = sel.getChildItemByClass(new Class[] { Quota.class }, new Class[] { Quota.class });
		}
		if (CollectionUtil.isEmpty(bList)) {
			DialogAssistant.openInfomation(String.format("当前节点下没有定额，无法%s。", opName));
			return qList;
		}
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
