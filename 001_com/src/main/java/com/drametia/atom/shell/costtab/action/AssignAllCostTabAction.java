/*
 * Copies the cost table shown in the cost-table composite onto other SpecListing nodes that the
 * user picks in a dialog. run stores the composite's current item and table in fields, and doApply
 * walks the chosen items, expands any non-SpecListing item into its SpecListing children and
 * counts the nodes it applies to. For each target, a new FlatCostTab is assigned from the source
 * table. Control totals are taken from the target's existing table by item code, and audit values
 * are cleared. When the target already had a table, the handler's combined child list replaces the
 * children before CostTabAssistant applies the result.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.dialog.CostTabApplayDialog;
import com.drametia.atom.shell.costtab.dialog.CostTabAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

public class AssignAllCostTabAction extends Action {
	private FlatCostTabMainComposite costTabMainComposite;//费用表管理容器
	private CostItem costItem;
	private CostTab costTab;
	
	public AssignAllCostTabAction(FlatCostTabMainComposite costTabMainComposite) {
		super("统一费用表", ShareIcons.getImageDesc("复制.png"));
		setToolTipText("将当前费用表应用到其他层次上");
		this.costTabMainComposite = costTabMainComposite;
	}

	@Override
	public void run() {
		// Both fields are refreshed on every run, so the copy uses the node and table the
		// composite holds at click time; the private helpers read these fields instead of taking
		// parameters.
		this.costItem = costTabMainComposite.getCostItem();
		this.costTab = costTabMainComposite.getCostTab();
		doApply();
	}
	
	/**
	 * 执行应用，展示数据
	 */
	private void doApply() {
		// Only a SpecListing source opens the dialog; for any other current item the action does
		// nothing.
		if(costItem instanceof SpecListing) {
			CostTabApplayDialog dialog = new CostTabApplayDialog(ShellUtils.getActiveShell(), costItem);
			if(dialog.open() == Window.OK) {
				List<CostItem> costItems = dialog.getSelectCostItems();
				
				// Running count of nodes applied, threaded through doApplyAction and shown in the
				// final notice.
				int i = 0;
				
				for(CostItem item : costItems) {
					if(item instanceof SpecListing) {
						i = doApplyAction((SpecListing) item, i);
					} else {
						// A selected item that is not a SpecListing, such as a higher level, is
						// expanded into its SpecListing children; one with none is skipped.
						List<SpecListing> speclistings = item.getChildrenByClass(SpecListing.class);
						if(CollectionUtil.isEmpty(speclistings)) {
							continue;
						}
						
						for(SpecListing specListing : speclistings) {
							i = doApplyAction(specListing, i);
						}
					}
				}
				
				Notifier.notifyInfo(ShellUtils.getActiveShell(), String.format("费用表已成功应用到%d个%s", i, getMessage()));
			}
		}
	}

	/**
	 * 获取提示信息
	 * @return
	 */
	private String getMessage() {
		// The noun in the notice depends on the source item: the unit-project wording when
		// CostItemUtil.isUnitCost holds, otherwise the sub-division wording.
		return CostItemUtil.isUnitCost(costItem) ? "单位工程" : "分部工程";
	}

	/**
	 * 执行应用操作，并返回应用数量
	 * @param specListing
	 * @param i 已应用个数
	 * @return
	 */
	private int doApplyAction(SpecListing specListing, int i) {
		// The check is by identity, so the source node is never overwritten with a copy of its own
		// table and is not counted. For example, selecting the source and two other listings gives
		// a count of 2.
		if(specListing == costItem) {
			//当前节点自身则跳过
			return i;
		} else {
			doApplyAction(specListing);
			return i + 1;
		}
	}

	/**
	 * 执行应用动作，对每个节点
	 * @param specListing
	 */
	private void doApplyAction(SpecListing specListing) {
		//查找已存在的费用表
		CostTab otherCostTab = getOtherCostTab(costTab.getCode(), specListing);
		// A new table is built per target, so targets share no table instance with the source or
		// with each other.
		FlatCostTab newCostTab = new FlatCostTab();
		newCostTab.assign(costTab);
		//控制金额复制
		assignControl(newCostTab, otherCostTab);
		//清空审核数据
		clearAudit(newCostTab);
		
		FlatCostTabHandler handler = new FlatCostTabHandler();
		// With no existing table of this code, the plain copy is applied as is; otherwise the
		// children are cleared before the combined list is re-added, so no row appears twice.
		if(otherCostTab != null) {
			List<BaseItem> newCostTabItems = handler.insertNotNullAuditItems(newCostTab.getChildren(), otherCostTab.getChildren());
			newCostTab.clear();
			for(BaseItem item : newCostTabItems) {
				newCostTab.add(item);
			}
		}
		CostTabAssistant.applySpecListing(specListing, newCostTab, true);
	}
	
	/**
	 * 找到对应的费用表
	 * @param costTabType
	 * @param specListing
	 * @return
	 */
	private CostTab getOtherCostTab(String costTabType, SpecListing specListing) {
		// A "StepCost" table is read from the target's "CS" object through StepCost.getCostTab; if
		// that object is not a StepCost, the lookup falls through to the by-name search below.
		if("StepCost".equals(costTabType)) {
			IScript object = specListing.getObjectByName("CS");
			if(object instanceof StepCost) {
				return ((StepCost)object).getCostTab();
			}
		}
		IScript object = specListing.getObjectByName(costTabType);
		// Null when the target holds nothing under that name or holds something other than a
		// CostTab.
		return object instanceof CostTab ? (CostTab)object : null;
	}

	/**
	 * 控制金额复制，比例调整限价复制
	 * @param newCostTab
	 * @param oldCostTab
	 */
	private void assignControl(FlatCostTab newCostTab, CostTab oldCostTab) {
		// Every new row is compared with every old row; only FlatCalcCostItem pairs whose new code
		// is non-empty and equal take part. For example, new row "A" and old row "A" with control
		// total 500 give the new row 500; if the old table repeats a code, the last match wins.
		if(oldCostTab != null && newCostTab.hasChildren() && oldCostTab.hasChildren()) {
			List<BaseItem> newCostTabChildren = newCostTab.getChildren();
			List<BaseItem> oldCostTabChildren = oldCostTab.getChildren();
			for(int i = 0; i < newCostTabChildren.size(); i++) {
				for(int j = 0; j < oldCostTabChildren.size(); j++) {
					if(newCostTabChildren.get(i) instanceof FlatCalcCostItem && oldCostTabChildren.get(j) instanceof FlatCalcCostItem) {
						FlatCalcCostItem newItem = (FlatCalcCostItem) newCostTabChildren.get(i);
						FlatCalcCostItem oldItem = (FlatCalcCostItem) oldCostTabChildren.get(j);
						//根据编码匹配并复制
						if(!StringUtil.isStringEmptyOrNull(newItem.getCode()) && newItem.getCode().equals(oldItem.getCode())) {
							newItem.setCtrlTotal(oldItem.getCtrlTotal());
						}
					}
				}
			}
		}
	}
	
	/**
	 * 清除审核值
	 * @param newCostTab
	 */
	private void clearAudit(FlatCostTab newCostTab) {
		// Only the table's direct children are cleared; an empty child list returns at once.
		List<BaseItem> children = newCostTab.getChildren();
		if(CollectionUtil.isEmpty(children)) return;
		for(BaseItem baseItem : children) {
			if(baseItem instanceof FlatCalcCostItem) {
				FlatCalcCostItem calcCostItem = (FlatCalcCostItem) baseItem;
				calcCostItem.setAudit(null);
			}
		}
	}

}
