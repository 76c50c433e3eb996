/*
 * Changes the listing pricing type as one undoable step at two levels: a project parameter and the
 * pricing type of the given cost items. The constructor builds two inner commands up front. One is
 * a ModifyProjectParamCommand that holds the display text under listingCalType. The other, built
 * only when some items are CostItems, is a BatchSetItemCalcTypeCommand with that text mapped to a
 * CalcType. execute runs the project command and then the item command, and undo undoes them in
 * the same order. Each stops at the first failure and names which part failed.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.command.projectfeature.ModifyProjectParamCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改工程和清单的计价类型
 */
public class ModifyListingCalcTypeCommand extends UndoableCommand {

	/**
	 * These are the accepted display texts, which convertCalcType maps to CalcType values.
	 */
	private static final String HJ = "合价";
	private static final String YJ = "议价";
	private static final String DJ = "单价";

	private ModifyProjectParamCommand projectParamCommand;
	private BatchSetItemCalcTypeCommand calcTypeCommand;
	private String description;

	/**
	 * 指定要修改的清单等项目，以及工程的计价类型
	 * @param items
	 *            要修改的清单项目
	 * @param calcTypeText
	 *            计价类型
	 */
	public ModifyListingCalcTypeCommand(List<BaseItem> items, String calcTypeText) {
		buildProjectParamCommand(calcTypeText);
		buildModifyListingQuotaCalcTypeCommand(items, convertCalcType(calcTypeText));
		this.description = "修改清单的计价类型为 [" + calcTypeText + "]";
	}

	/**
	 * Maps 合价 to TOTAL_PRICE, 议价 to CONSULTED_PRICE and 单价 to UNIT_PRICE; empty, null or any other
	 * text gives null, which is still passed on to the batch command.
	 */
	private CalcType convertCalcType(String calcType) {
		if (StringUtil.isStringEmptyOrNull(calcType)) {
			return null;
		}
		if (HJ.equals(calcType))
			return CalcType.TOTAL_PRICE;
		if (YJ.equals(calcType))
			return CalcType.CONSULTED_PRICE;
		if (DJ.equals(calcType))
			return CalcType.UNIT_PRICE;
		return null;
	}

	private void buildProjectParamCommand(String calcType) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The project parameter keeps the raw text, not the CalcType, so it is stored even when
		// the text maps to null.
		paramMap.put("listingCalType", calcType);
		projectParamCommand = new ModifyProjectParamCommand(paramMap);
	}

	private void buildModifyListingQuotaCalcTypeCommand(List<BaseItem> items, CalcType type) {
		// Entries that are not CostItems are dropped; if none remain, calcTypeCommand stays null
		// and execute and undo count the item step as done.
		List<CostItem> costItems = TypeCastUtil.filterAndCastToType(items, CostItem.class);
		if (CollectionUtil.isEmpty(costItems)) {
			this.calcTypeCommand = null;
			return;
		}
		this.calcTypeCommand = new BatchSetItemCalcTypeCommand(costItems, type);
	}

	@Override
	public Result execute() {
		// The project parameter is set first; if that fails, the items are not touched.
		Result result = projectParamCommand.execute();
		if (result.success()) {
			if (executeModifyCalcType()) {
				return Result.ok();
			}
			return Result.fail("批量修改清单计价方式失败");
		}
		return Result.fail("修改工程的计价方式参数失败");
	}

	private boolean executeModifyCalcType() {
		if (calcTypeCommand == null) {
			return true;
		}
		Result result = calcTypeCommand.execute();
		return result.success();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		// Undo runs in the same order as execute, project first, and skips the item undo if the
		// project undo fails.
		Result result = projectParamCommand.undo();
		if (result.success()) {
			if (undoModifyCalcType()) {
				return Result.ok();
			}
			return Result.fail("撤销批量修改清单计价方式失败");
		}
		return Result.fail("撤销工程的计价方式参数失败");
	}

	private boolean undoModifyCalcType() {
		if (calcTypeCommand == null) {
			return true;
		}
		Result result = calcTypeCommand.undo();
		return result.success();
	}

}
