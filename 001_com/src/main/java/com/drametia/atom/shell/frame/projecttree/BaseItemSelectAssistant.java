/*
 * Static helpers that reduce a multi-selection from the project tree. They map items to their
 * owners while merging owners nested in one another, drop items that another selected item lists
 * as children, split captions out, and collect quotas under leading spec listings. Nesting is
 * tested by calling getChildItemByClass on the candidate ancestor with the other item's class and
 * checking membership. removeDuplicateChildItem and filterCaptions change the list they are given.
 */
package com.drametia.atom.shell.frame.projecttree;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseItemSelectAssistant {
	/**
	 * Replaces each item by its owner (a Project stands for itself) and keeps only the outermost
	 * owners; returns null for empty input. E.g. take items owned by S and then by U, where U
	 * lists S among its children of S's class: the result [S] becomes [U].
	 */
	public static List<CostItem> getItemParent(List<CostItem> items) {
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		List<CostItem> result = new ArrayList<CostItem>();
		for (int i = 0; i < items.size(); i++) {
			CostItem costItem = items.get(i);
			CostItem parent = (CostItem) costItem.getOwner();
			if (costItem instanceof Project) {
				parent = costItem;
			}
			if (result.size() != 0) {
				boolean related = result.contains(parent);
				// Walks downward so result.remove(j) leaves the indexes still to visit unchanged;
				// a parent appended at the end is not revisited in this pass.
				for (int j = result.size() - 1; j >= 0; j--) {
					CostItem cmpItem = result.get(j);
					List<BaseItem> childItemByClass = cmpItem.getChildItemByClass(parent.getClass());
					if (childItemByClass.contains(parent)) {
						// 已经在列表中
						related = true;
						break;
					}
					List<BaseItem> oppChildItemByClass = parent.getChildItemByClass(cmpItem.getClass());
					if (oppChildItemByClass.contains(cmpItem)) {
						// cmp是parent的子项
						// 移除并新增
						result.remove(j);
						related = true;
						if (!result.contains(parent)) {
							result.add(parent);
						}
					}
				}
				if (!related) {
					result.add(parent);
				}
			} else {
				result.add(parent);
			}
		}
		return result;
	}

	/**
	 * Marks every item that some other non-Project item lists among its children of that item's
	 * class, then removes the marked items from the input in place, e.g. [U, S] with S under U
	 * gives [U]. An item already marked is not used as an ancestor.
	 */
	public static List<CostItem> removeDuplicateChildItem(List<CostItem> items) {
		if (CollectionUtil.isEmpty(items)) {
			return items;
		}
		// 需要移除的项
		List<CostItem> removeItems = new ArrayList<CostItem>();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			CostItem costItem = items.get(i);
			if (costItem instanceof Project || removeItems.contains(costItem)) {
				continue;
			}
			for (int j = 0; j < size; j++) {
				if (i == j) {
					continue;
				}
				CostItem cmpItem = items.get(j);
				List<BaseItem> children = costItem.getChildItemByClass(cmpItem.getClass());
				if (!CollectionUtil.isEmpty(children) && children.contains(cmpItem)) {
					removeItems.add(cmpItem);
				}
			}
		}
		if (CollectionUtil.isEmpty(removeItems)) {
			return items;
		}
		for (CostItem ci : removeItems) {
			items.remove(ci);
		}
		return items;
	}
	
	public static List<Caption> filterCaptions(List<CostItem> items){
		if(CollectionUtil.isEmpty(items)){
			return null;
		}
		// The iterator's remove takes captions out of items during the walk, so the input keeps
		// only non-captions; null is returned for empty input.
		Iterator<CostItem> iterator = items.iterator();
		List<Caption> captions = new ArrayList<>();
		while(iterator.hasNext()){
			CostItem next = iterator.next();
			if(next instanceof Caption){
				captions.add((Caption) next);
				iterator.remove();
			}
		}
		return captions;
	}

	public static List<CostItem> genItemsByLevel(List<CostItem> selectItems) {
		return null;
	}

	public static List<BaseItem> getSelectQuotas(List<CostItem> selectItems) {
		List<CostItem> itemsByLevel = genItemsByLevel(selectItems);
		return getSelectQuotasFrmLevelIems(itemsByLevel);
	}

	public static List<BaseItem> getSelectQuotasFrmLevelIems(List<CostItem> itemsByLevel) {
		if (CollectionUtil.isEmpty(itemsByLevel)) {
			return null;
		}
		List<BaseItem> result = new ArrayList<BaseItem>();
		// 遇到非分部项即停止
		for (BaseItem bi : itemsByLevel) {
			if (!(bi instanceof SpecListing))
				break;
			List<BaseItem> findQuotas = bi.getChildItemByClass(Quota.class);
			if (CollectionUtil.isEmpty(findQuotas)) {
				continue;
			}
			result.addAll(findQuotas);
		}
		return result;
	}
}
