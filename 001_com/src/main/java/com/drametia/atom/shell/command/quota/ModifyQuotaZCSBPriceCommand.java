/*
 * Adds a priced content row of the kind given by rcjType to a quota, with undo and redo. The first
 * execute hands the insertion to ModifyZCOrSBUtil.addContent. undo deletes the first child whose
 * material name equals the quota's name and whose RCJ type equals rcjType, and keeps that material
 * in backMate. A later execute finds backMate set and rebuilds the row itself instead of calling
 * the helper again.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

public class ModifyQuotaZCSBPriceCommand extends UndoableCommand {
	private Quota quota;
	private double value;
	private String rcjType;
	private String description;
	private Material backMate;// 含义：撤销时删除的物料，重做时要恢复的数据

	public ModifyQuotaZCSBPriceCommand(Quota quota, double value, String rcjType) {
		super();
		this.quota = quota;
		this.value = value;
		this.rcjType = rcjType;
		// Type "Z" gets the main-material wording; any other value, null included, gets the
		// equipment wording.
		if (StringUtil.sameStr(rcjType, "Z")) {
			description = new StringBuilder("新增单价为").append(value).append("定额主材").toString();
		} else {
			description = new StringBuilder("新增单价为").append(value).append("定额设备").toString();
		}
	}

	@Override
	public Result execute() {
		if (backMate != null) {
			// 重做：把撤销时删除的物料插回首位
			Content newCont = new Content();
			int index = 0;
			// The rebuilt row always goes in at index 0 with quantity expression "1", whatever
			// position the deleted row held.
			quota.insert(index, newCont);
			newCont.setMaterial(backMate);
			newCont.setQtyExpr("1");
			boolean calcPercent = true;
			// calcPercent is turned off for type "Z" and left on for every other type.
			if (StringUtil.sameStr(rcjType, "Z")) {
				calcPercent =false;
			}
			newCont.setCalcPercent(calcPercent);
			// Cleared so that a further undo must find and store a material again before execute
			// takes this redo path.
			backMate = null;
			return Result.ok();
		}
		ModifyZCOrSBUtil.addContent(quota, value, rcjType);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() { // 删除与之对应的物料
		for(BaseItem baseItem : quota.getChildren()) {
			// Every child is cast to Content; a child of another type throws ClassCastException.
			Content content = (Content) baseItem;
			Material material = content.getMaterial();
			if (StringUtil.sameStr(material.getName(), quota.getName()) && StringUtil.sameStr(material.getRCJType(), rcjType)) {
				quota.delete(content);
				backMate = material;
				return Result.ok();
			}
		}
		// Reached when no child matches; backMate keeps its previous value.
		return Result.fail("撤销失败");
	}

}
