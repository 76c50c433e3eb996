/*
 * Static helpers that add, insert or replace day-work cost items in a cost table, either from a
 * chosen material (a MaterialDataModel or Material) or from a typed name. A new item comes from a
 * GridItemCreator placeholder or is attached to the owner of the selected item. fillDayWorkItem
 * then copies name, price and unit, can generate a sequence code from the owner's child count,
 * notifies upward and recalculates the whole project. Under a DayWorkCost owner, codes are
 * formatted with SummaryScriptletSource.formatInteger; elsewhere they are plain decimal numbers.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.mole.reportctrl.scriptlet.SummaryScriptletSource;

/*
 * 日工项的插入与替换工具
 */
public class DayWorkItemInsertAndReplaceUtil {

	/**
	 * 添加数据通过弹框
	 * @param data 添加数据的位置
	 * @param dataModel model
	 */
	public static void addDataViaDialog(Object data, Object dataModel) {
		// Model types other than these two are ignored.
		if (!(dataModel instanceof MaterialDataModel)
				&& !(dataModel instanceof Material)) {
			return;
		}
		addDayWorkMaterial(data, dataModel);
	}

	/**
	 * 替换数据通过弹框
	 * @param data 添加数据的位置
	 * @param dataModel model
	 */
	public static void replaceDataViaDialog(Object data, Object dataModel) {
		// Replacement only refills an existing item, and its code is kept because genCode is
		// false.
		if (data instanceof DayWorkCostItem) {
			DayWorkCostItem dayWorkCostItem = (DayWorkCostItem) data;
			fillDayWorkItem(dayWorkCostItem, dataModel, false);
		}
	}

	/***
	 * 插入数据通过输入框
	 * @param data 添加数据的位置
	 * @param fieldValue 名称
	 */
	public static void insertDataViaInput(Object data, String fieldValue) {
		if (data instanceof GridItemCreator) {
			GridItemCreator itemCreator = (GridItemCreator) data;

			// The placeholder creates the item; its code is set from the owner's child count
			// before the name is assigned and the item is calculated.
			CostItem cItem = (CostItem) itemCreator.createInstance();
			if ((cItem instanceof DayWorkCostItem)
					&& ((cItem.getOwner() instanceof DayWorkCost))) {
				cItem.setCode(genCostTabDetailCodeCN(cItem));
			} else {
				cItem.setCode(genCostTabDetailCode(cItem));
			}

			cItem.setName(fieldValue);
			CostItemUtil.calc(cItem);
		}
	}

	/**
	 * 添加日工项
	 * @param data
	 * @param dataModel
	 */
	private static void addDayWorkMaterial(Object data, Object dataModel) {
		DayWorkCostItem dayWorkCostItem = null;

		if (data instanceof GridItemCreator) {
			GridItemCreator itemCreator = (GridItemCreator) data;
			if (itemCreator.getOwner() == null) {
				return;
			}

			dayWorkCostItem = (DayWorkCostItem) itemCreator.createInstance();
		} else if (data instanceof DayWorkCostItem) {
			// For a selected existing item, a new item is appended to the same owner and linked
			// back to it before filling.
			CostItem curData = (CostItem) data;
			dayWorkCostItem = new DayWorkCostItem();
			CostItem owner = (CostItem) curData.getOwner();
			owner.add(dayWorkCostItem);
			dayWorkCostItem.setOwner(owner);
		}

		fillDayWorkItem(dayWorkCostItem, dataModel, true);
	}

	/**
	 * 通过弹框插入日工项
	 * 
	 * @param data
	 */
	public static void insertDataViaDialog(Object data, Object dataModel) {
		BaseItem position = getTargetPosition(data);
		if (position == null) {
			return;
		}
		if (data instanceof GridItemCreator) {
			GridItemCreator itemCreator = (GridItemCreator) data;
			if (itemCreator.getOwner() == null) {
				return;
			}
			DayWorkCostItem dayWorkCostItem = (DayWorkCostItem) itemCreator
					.createInstance();
			fillDayWorkItem(dayWorkCostItem, dataModel, true);
		} else if (data instanceof BaseItem) {
			// The new item takes the selected row's index and is inserted before it; its code is
			// that index plus one, e.g. selecting the child at index 2 gives code 3.
			int index = position.indexOf((BaseItem) data);
			DayWorkCostItem costItem = new DayWorkCostItem();
			costItem.setOwner(position);
			if (costItem.getOwner() instanceof DayWorkCost) {
				costItem.setCode(SummaryScriptletSource.formatInteger(index + 1));
			} else {
				costItem.setCode(String.valueOf(index + 1));
			}

			// The item is filled and the project recalculated before the item is inserted into the
			// owner's children.
			fillDayWorkItem(costItem, dataModel, false);
			position.insert(index, costItem);
		}
	}

	/**
	 * Returns the placeholder's owner or the selected item's owner, and null for other inputs,
	 * which makes insertDataViaDialog return without a change.
	 */
	private static BaseItem getTargetPosition(Object data) {
		BaseItem position = null;
		if (data instanceof GridItemCreator) {
			position = ((GridItemCreator) data).getOwner();
		} else if (data instanceof BaseItem) {
			position = (BaseItem) ((BaseItem) data).getOwner();
		}
		return position;
	}

	/**
	 * 填充日工数据
	 * 
	 * @param dayWorkCostItem
	 * @param dataModel
	 * @param genCode
	 */
	private static void fillDayWorkItem(DayWorkCostItem dayWorkCostItem,
			Object dataModel, boolean genCode) {
		// 赋予日工项名称、价格、单位
		if (dataModel instanceof MaterialDataModel) {
			dayWorkCostItem.setName(((MaterialDataModel) dataModel).getName());
			dayWorkCostItem
					.setPrice(((MaterialDataModel) dataModel).getPrice());
			dayWorkCostItem.setUnit(((MaterialDataModel) dataModel).getUnit());
		} else if (dataModel instanceof Material) {
			dayWorkCostItem.setName(((Material) dataModel).getName());
			dayWorkCostItem.setPrice(((Material) dataModel).getMarketPrice());
			dayWorkCostItem.setUnit(((Material) dataModel).getCalcUnit());
		}

		if (genCode) {
			if (dayWorkCostItem.getOwner() instanceof DayWorkCost) {
				dayWorkCostItem.setCode(genCostTabDetailCodeCN(dayWorkCostItem));
			} else {
				dayWorkCostItem.setCode(genCostTabDetailCode(dayWorkCostItem));
			}
		}

		// After filling, the change is propagated upward; the root is cast to Project and fully
		// recalculated, and then the item's row is expanded.
		dayWorkCostItem.calcNotify(dayWorkCostItem, IMessage.MsgType.UPMSG_TYPE);
		Project root = (Project) dayWorkCostItem.getRoot();
		root.calc();
		dayWorkCostItem.expand(true);
	}

	/**
	 * The code is the owner's child count at call time, so it counts the new item only if the item
	 * is already among the children; e.g. three children give "3" in genCostTabDetailCode, and a
	 * null item gives 1.
	 */
	private static String genCostTabDetailCodeCN(CostItem item) {
		int childrenCount = 1;
		if (item != null) {
			childrenCount = ((CostItem) item.getOwner()).getChildren().size();
		}
		return SummaryScriptletSource.formatInteger(childrenCount);
	}

	private static String genCostTabDetailCode(CostItem item) {
		int childrenCount = 1;
		if (item != null) {
			childrenCount = ((CostItem) item.getOwner()).getChildren().size();
		}
		return String.valueOf(childrenCount);
	}
}
