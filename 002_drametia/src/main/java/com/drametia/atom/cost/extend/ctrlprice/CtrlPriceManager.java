/*
 * Walks a project's cost item tree and asks each Listing and each CalcCostItem to assign its
 * control price data.
 */
package com.drametia.atom.cost.extend.ctrlprice;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;

/**
 * 控制价管理类
 */
public class CtrlPriceManager {

	/**
	 * 给组价项目的每个清单赋控制价
	 *
	 * @param costItem
	 */
	private static void assignCostItemCtrlPrice(CostItem costItem) {
		// A Listing assigns its own data, and its children are not visited.
		if (costItem instanceof Listing) {
			Listing listing = (Listing)costItem;
			listing.assignCtrlPriceData();
			return;
		}
		// A CalcCostItem assigns its data and, unlike a Listing, the walk continues into its
		// children. Only children that are CostItem instances are visited.
		if (costItem instanceof CalcCostItem) {
			CalcCostItem calcCostItem = (CalcCostItem)costItem;
			calcCostItem.assignCtrlPriceData();
		}
		if (costItem.subSize() > 0) {
			for (BaseItem bItem : costItem.getChildren()) {
				if (bItem instanceof CostItem) {
					CostItem node = (CostItem) bItem;
					assignCostItemCtrlPrice(node);
				}
			}
		}
	}

	/**
	 * 给组价项目的每个清单赋控制价
	 *
	 * @param project
	 */
	public static void assignCtrlPrice(Project project) {
		if (project == null) {
			return;
		}
		assignCostItemCtrlPrice(project);
	}

}
