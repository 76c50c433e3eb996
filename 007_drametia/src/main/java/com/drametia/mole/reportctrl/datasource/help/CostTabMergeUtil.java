/*
 * Combines the cost tables with one code across several spec listings into one table.
 * mergeCostTabs finds each spec's StepCost by that code and copies the first cost table it finds
 * with CostTabAssembler.cloneCostTab. It then folds every later table into that copy through
 * mergeInto, adding up totals by item code.
 */
package com.drametia.mole.reportctrl.datasource.help;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostTabAssembler;

import java.util.ArrayList;
import java.util.List;

/**
 * 费用表合并：把多个专业清单中同一编码的费用表合并为一张汇总表。
 */
public class CostTabMergeUtil {

	/**
	 * Only static methods; no instances.
	 */
	private CostTabMergeUtil() {
	}

	/**
	 * 合并专业清单的费用表：以第一张费用表的副本为底，其余费用表中编码相同的费用项合价相加，
	 * 底表中没有的费用项追加其副本。
	 * 
	 * @param specListings 专业清单
	 * @param costTabCode 费用表（措施项等）编码，如 CS
	 * @return 合并后的费用表；没有可合并的费用表时为 null
	 */
	public static CostTab mergeCostTabs(List<SpecListing> specListings, String costTabCode) {
		if (specListings == null) {
			return null;
		}
		CostTab merged = null;
		for (SpecListing spec : specListings) {
			// A null spec, or one whose named object is not a StepCost, is skipped rather than
			// ending the merge.
			CostTab costTab = getCostTab(spec, costTabCode);
			if (costTab == null) {
				continue;
			}
			// The first table found becomes the base copy; if no spec has the table the result
			// stays null.
			if (merged == null) {
				merged = CostTabAssembler.cloneCostTab(costTab);
				continue;
			}
			mergeInto(merged, costTab);
		}
		return merged;
	}

	private static CostTab getCostTab(SpecListing spec, String costTabCode) {
		if (spec == null) {
			return null;
		}
		Object obj = spec.getObjectByName(costTabCode);
		if (!(obj instanceof StepCost)) {
			return null;
		}
		return ((StepCost) obj).getCostTab();
	}

	private static void mergeInto(CostTab merged, CostTab costTab) {
		// The loop walks a snapshot of the source's child list, so adding items to the merged
		// table cannot disturb the iteration.
		List<BaseItem> children = new ArrayList<BaseItem>(costTab.getChildren());
		for (BaseItem child : children) {
			if (!(child instanceof CalcCostItem)) {
				continue;
			}
			CalcCostItem item = (CalcCostItem) child;
			// An item with a null code never matches and is appended as a copy. Example: base CS01
			// total 100 plus another CS01 total 50 gives 150 in the base item.
			CalcCostItem target = item.getCode() == null ? null : merged.getItemByCode(item.getCode());
			if (target != null) {
				target.setTotal(target.getTotal() + item.getTotal());
			} else {
				try {
					merged.add(item.clone());
				} catch (CloneNotSupportedException e) {
					// an item that cannot be copied is left out of the summary
				}
			}
		}
	}
}
