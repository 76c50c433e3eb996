/*
 * Undoable command that replaces a quota's cost table with another one and carries audit data
 * across. The constructor snapshots the current table and whether the quota used the template
 * table. Execute merges audit items from that snapshot into the new table, copies the result into
 * the quota's own table object, reapplies rates and sends recalculation messages. Undo either
 * returns to the template table or runs the same switch in reverse.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.List;
import java.util.Set;

public class SwitchCostTabCommand extends UndoableCommand {

	private Quota quota;

	// 是否使用模板费用表撤消
	private boolean origIsTemplateTab;
	// 原有的费用表
	private FlatCostTab origFlatCostTab;
	// 切换后的费用表
	private FlatCostTab changeFlatCostTab;
	private FlatCostTabHandler handler;
	// 是否保留用户修改费率
	private boolean isRemainUserRate;

	public SwitchCostTabCommand(Quota quota, FlatCostTab newFlatCostTab,boolean isRemainUserRate) {
		this.quota = quota;
		this.changeFlatCostTab = newFlatCostTab;
		this.isRemainUserRate = isRemainUserRate;
		handler = new FlatCostTabHandler();
		// Taken in the constructor, before execute touches the quota, so the snapshot reflects the
		// table as it was when the command was built.
		backup();
	}

	private void backup() {
		origIsTemplateTab = quota.isTemplateTab();
		origFlatCostTab = new FlatCostTab();
		origFlatCostTab.assign(quota.getCostTab());
	}

	@Override
	public Result execute() {
		doSwitchCostTab(changeFlatCostTab, origFlatCostTab);
		return Result.ok();
	}

	/**
	 * The new table is cleared and refilled, so the object passed as newCostTab is itself changed.
	 * Every item the handler returns must be a CalcCostItem, because setCalcCostItemAudit casts
	 * each one.
	 */
	private void doSwitchCostTab(FlatCostTab newCostTab, FlatCostTab costTab) {
		// 修改前费率及数量工程量标识
		Set<String> modifiedItems = genTabAuditCodeSet(costTab);
		// 修改后，记录审核数据
		List<BaseItem> newCostTabItems = handler.insertNotNullAuditItems(
				newCostTab.getChildren(), costTab.getChildren());
		// 清除费用表，添加修改后数据
		newCostTab.clear();
		// 费率及数量工程量审核失败清除
		setCalcCostItemAudit(modifiedItems, newCostTabItems, newCostTab);
		applyNewCostTab(newCostTab);
	}

	private void applyNewCostTab(FlatCostTab newCostTab) {
		// Copies into the quota's existing table object rather than swapping in newCostTab, so the
		// quota keeps the same table instance.
		FlatCostTab costTab = (FlatCostTab) quota.getCostTab();
		costTab.clear();
		costTab.assign(newCostTab);
		quota.setCostTab(costTab); 
		// The quota's root must be a Project, because its CostQuota is what the rate application
		// uses.
		CostQuota costQuota = (((Project) quota.getRoot()).getCostQuota());
		// 应用费率至费用表
		RateApplyDealer.getRateApply().applyToCostTab(costQuota,
				this.quota, costTab, isRemainUserRate); 
		calcNotify();
	}

	/**
	 * 费率及数量工程量审核失败清除
	 */
	private void setCalcCostItemAudit(Set<String> modifiedItems,
			List<BaseItem> newCostTabItems, FlatCostTab newCostTab) {
		// Items whose code is in the modified set lose their audit. A null set, as when the
		// quota's audit is not a QuotaAudit, keeps every audit. Items are re-added in list order.
		for (BaseItem item : newCostTabItems) {
			CalcCostItem calcItem = (CalcCostItem) item;
			if (modifiedItems != null
					&& modifiedItems.contains(calcItem.getCode())) {
				calcItem.setAudit(null);
			}
			newCostTab.add(item);
		}
	}

	/**
	 * 生成审核数据集合
	 */
	private Set<String> genTabAuditCodeSet(FlatCostTab flatCostTab) {
		Set<String> modifiedItems = null;
		IAudit audit = quota.getAudit();
		if (audit instanceof QuotaAudit) {
			QuotaAudit quotaAudit = (QuotaAudit) audit;
			modifiedItems = quotaAudit.getTabAudit().syncAuditData(flatCostTab);
		}
		return modifiedItems;
	}

	@Override
	public String getDescription() {
		return String.format("切换费用模板【%s】->【%s】", origFlatCostTab.getName(),
				changeFlatCostTab.getName());
	}

	@Override
	public Result undo() {
		// If the original was the template table, undo goes back to the template instead of the
		// snapshot. Otherwise the snapshot becomes the new table and the switched-to table plays
		// the old one.
		if (origIsTemplateTab) {
			handler.useTemplateCostTab(quota);
		} else {
			doSwitchCostTab(origFlatCostTab, changeFlatCostTab);
		}
		calcNotify();
		return Result.ok();
	}
	
	private void calcNotify() {
		quota.calcAuditNotify(quota.getCostTab(), IMessage.MsgType.UPMSG_TYPE);
		quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
		quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
	}

}
