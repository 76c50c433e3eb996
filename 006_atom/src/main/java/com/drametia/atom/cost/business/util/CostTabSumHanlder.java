/*
 * Builds, flattens and merges summary rows (CostTabSum) for cost tables. costTab2Tree turns a
 * level-numbered flat list into trees, and makeTree2Flat turns trees back into a list. The three
 * insert methods fold an incoming list into an existing one. Incoming rows are merged into
 * matching rows or placed after similar ones. Rows that match nothing wait in a pending list,
 * which is spliced in ahead of the next placed row or appended at the end. createFlatCalcCostItem
 * builds the flat rows for a spec listing: one row for a group or step total, or one row per
 * top-level caption.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.MergeStategy;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostTabSumHanlder {
	/**
	 * Expects the list in pre-order. Each level-1 row becomes a root, and any deeper row attaches
	 * to the latest row one level up, which levelMap tracks. For example, levels 1,2,3,2 attach
	 * the second level-2 row to the first row. A row whose parent level has not appeared yet is
	 * attached nowhere and drops out of the result.
	 */
	public List<BaseItem> costTab2Tree(List<BaseItem> baseItems) {
		List<BaseItem> costTabSums = new ArrayList<BaseItem>();
		if (CollectionUtil.isEmpty(baseItems)) {
			return costTabSums;
		}
		Map<Integer, CostTabSum> levelMap = new HashMap<Integer, CostTabSum>();
		for (BaseItem baseItem : baseItems) {
			CostTabSum costTabSum = null;
			if (baseItem instanceof CostTabSum) {
				costTabSum = (CostTabSum) baseItem;
			} else {
				costTabSum = createCostTabSum(baseItem);
			}
			if (costTabSum.getLevel() == 1) {
				costTabSums.add(costTabSum);
			} else {
				CostTabSum parentCostTabSum = levelMap.get(costTabSum.getLevel() - 1);
				if (parentCostTabSum != null) {
					parentCostTabSum.add(costTabSum);
				}
			}
			levelMap.put(costTabSum.getLevel(), costTabSum);
		}
		return costTabSums;
	}

	/**
	 * 将汇总数据合并或插入到当前已有的汇总数据中
	 * @param costTabSums 待插入的汇总数据
	 * @param currentCostTabSums 当前已有的汇总数据
	 * @return 插入后的汇总数据
	 */
	public List<BaseItem> insertCostTabSums(List<BaseItem> costTabSums, List<BaseItem> currentCostTabSums) {
		List<BaseItem> newCostTabSums = new ArrayList<BaseItem>();
		List<BaseItem> tempCostTabSums = new ArrayList<BaseItem>();
		// With nothing to insert, an empty list is returned, not the current rows.
		if (CollectionUtil.isEmpty(costTabSums)) {
			return newCostTabSums;
		}
		if (CollectionUtil.isEmpty(currentCostTabSums)) {
			newCostTabSums.addAll(costTabSums);
			return newCostTabSums;
		}
		newCostTabSums.addAll(currentCostTabSums);
		// Each incoming row tries a same-row merge first, then a similar-row placement, and
		// otherwise waits in pending. For example, current [A,B] with incoming [X, Y same as B]
		// merges Y into B and splices X before B, giving [A,X,B].
		for (BaseItem baseItem : costTabSums) {
			CostTabSum costTabSum = (CostTabSum) baseItem;
			if (execInsertSame(costTabSum, currentCostTabSums, newCostTabSums, tempCostTabSums)) {
				continue;
			}
			if (execInsertSimilar(costTabSum, currentCostTabSums, newCostTabSums, tempCostTabSums)) {
				continue;
			}
			tempCostTabSums.add(baseItem);
		}
		// Rows still pending after the last match are appended in their original order.
		newCostTabSums.addAll(tempCostTabSums);
		return newCostTabSums;
	}
	
	/**
	 * Places the row after the first similar current row, skipping any directly following rows
	 * with that row's code. For example, in [A(c1),B(c1),C(c2)] a row similar to A lands at index
	 * 2. Pending rows are inserted at that same index, so they end up just before the new row.
	 */
	private boolean execInsertSimilar(CostTabSum costTabSum, List<BaseItem> currentCostTabSums, List<BaseItem> newCostTabSums,
			List<BaseItem> tempCostTabSums) {
		boolean result = false;
		for (BaseItem currentBaseItem : currentCostTabSums) {
			CostTabSum tempCostTabSum = (CostTabSum) currentBaseItem;
			if (costTabSum.isSimilarCostTabSum(tempCostTabSum)) {
				// Every current row is found here because the new list was seeded with all of
				// them.
				int indexOfCurrentItem = newCostTabSums.indexOf(tempCostTabSum);
				// 跳过紧随其后、编码相同的项
				for (int i = indexOfCurrentItem + 1; i < newCostTabSums.size(); i++) {
					CostTabSum tempCostTabSumToo = (CostTabSum) newCostTabSums.get(i);
					if (tempCostTabSumToo.getCode() == null
							|| !tempCostTabSumToo.getCode().equals(tempCostTabSum.getCode())) {
						break;
					}
					indexOfCurrentItem = i;
				}
				indexOfCurrentItem++;
				newCostTabSums.add(indexOfCurrentItem, costTabSum);
				newCostTabSums.addAll(indexOfCurrentItem, tempCostTabSums);
				tempCostTabSums.clear();
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The incoming row is folded into the first same current row with addCostTab and is not added
	 * itself. Pending rows go just before the row it merged into.
	 */
	private boolean execInsertSame(CostTabSum costTabSum, List<BaseItem> currentCostTabSums, List<BaseItem> newCostTabSums, List<BaseItem> tempCostTabSums) {
		boolean result = false;
		for (BaseItem currentBaseItem : currentCostTabSums) {
			CostTabSum tempCostTabSum = (CostTabSum) currentBaseItem;
			if (costTabSum.isSameCostTabSum(tempCostTabSum)) {
				tempCostTabSum.addCostTab(costTabSum);
				newCostTabSums.addAll(newCostTabSums.indexOf(tempCostTabSum), tempCostTabSums);
				tempCostTabSums.clear();
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * A match needs equal codes and, when cmpName is set, equal names as well. The first match
	 * absorbs the row through mergeSame, and pending rows are spliced in before the match.
	 */
	private boolean merge(CostTabSum costTabSum, List<BaseItem> currentCostTabSums, List<BaseItem> newCostTabSums, List<BaseItem> tempCostTabSums, boolean cmpName) {
		boolean result = false;
		for (BaseItem currentBaseItem : currentCostTabSums) {
			CostTabSum tempCostTabSum = (CostTabSum) currentBaseItem;
			if (StringUtil.sameStr(costTabSum.getCode(), tempCostTabSum.getCode())) {
				if (cmpName) {
					// Codes match but the names differ, so the next current row is tried.
					if (!(cmpName && StringUtil.sameStr(costTabSum.getName(), tempCostTabSum.getName())))
						continue;
				}
				mergeSame(tempCostTabSum, costTabSum, cmpName);
				newCostTabSums.addAll(newCostTabSums.indexOf(tempCostTabSum), tempCostTabSums);
				tempCostTabSums.clear();
				result = true;
				break;
			}
		}
		return result;
	}
	private void mergeSame(CostTabSum base, CostTabSum merge, boolean cmpName) { //源数据合并到base中，源数据不在保留
		if (merge != null) {
			// Numeric totals are summed. Each text field is taken from merge only when base's
			// value is empty.
			base.setTotal(base.getTotal() + merge.getTotal());
			base.setCtrlTotal(base.getCtrlTotal() + merge.getCtrlTotal());
			base.setBaseExpressionValue(base.getBaseExpressionValue() + merge.getBaseExpressionValue());
			base.setAuditTotal(base.getAuditTotal() + merge.getAuditTotal());
			base.setAuditTotalDiff(base.getAuditTotalDiff() + merge.getAuditTotalDiff());
			if (StringUtil.isStringEmptyOrNull(base.getWorkContent())) {
				base.setWorkContent(merge.getWorkContent());
			}
			if (StringUtil.isStringEmptyOrNull(base.getXMTZ())) {
				base.setXMTZ(merge.getXMTZ());
			}
			if (StringUtil.isStringEmptyOrNull(base.getJSGZ())) {
				base.setJSGZ(merge.getJSGZ());
			}
		}
		// Rates that differ by more than 1e-7, for example 3 and 5, set the merged rate to 100.
		// Otherwise base keeps its own rate.
		if (Math.abs(base.getRate() - merge.getRate()) > 0.0000001) 
			base.setRate(100d);
		// The base expression survives only when it is non-empty and equal to merge's. Any other
		// case clears it to "".
		if (StringUtil.isStringEmptyOrNull(base.getBaseExpression())) {
			base.setBaseExpression("");
		} else if  (!StringUtil.sameStr(base.getBaseExpression(), merge.getBaseExpression())){
			base.setBaseExpression("");
		}
		if (CollectionUtil.isEmpty(merge.getChildren()))
			return;
		// Children are merged recursively under the same name rule. When merge has no children,
		// base's children are left untouched.
		base.setItems(insertXmlCostTabSums(merge.getChildren(), base.getChildren(), cmpName));
	}

	
	/**
	 * 将树形的汇总数据转变成扁平化的列表
	 * @param costTabSums 树形的汇总数据
	 * @return 扁平化的列表
	 */
	public List<BaseItem> makeTree2Flat(List<BaseItem> costTabSums) {
		List<BaseItem> items = new ArrayList<BaseItem>();
		if (CollectionUtil.isEmpty(costTabSums)) {
			return items;
		}
		// Each root is followed by the CostTabSum descendants that getChildItemByClass returns.
		for (BaseItem baseItem : costTabSums) {
			Class[] cs = {CostTabSum.class};
			items.add(baseItem);
			items.addAll(baseItem.getChildItemByClass(cs));
		}
		// clear() runs only after the whole walk, so every row is gathered before any is cleared.
		for (BaseItem baseItem : items) {
			baseItem.clear();
		}
		return items;
	}
	/**
	 * The item must be a FlatCalcCostItem, because the cast fails otherwise. Its level carries
	 * over to the summary row.
	 */
	protected CostTabSum createCostTabSum(BaseItem baseItem) {
		FlatCalcCostItem flatItem = (FlatCalcCostItem) baseItem;
		CostTabSum costTabSum = new CostTabSum(flatItem);
		costTabSum.setLevel(flatItem.getLevel());
		return costTabSum;
	}
	
	/**
	 * Without a parent row, the result has sno "" and level 1. With a parent row of sno "2" and a
	 * listing at index 0 of its owner, the sno is "2.1" and the level is the parent's level plus
	 * 1. The code is "_<listing id>_".
	 */
	public List<FlatCalcCostItem> createFlatCalcCostItem(SpecListing speclisting, String code,
			CalcCostItem calcCostItem, boolean isUnitCost) {
		if (isUnitCost) {
			return createFlatCostItemByUnitCost(speclisting, code, calcCostItem);
		}
		FlatCalcCostItem item = new FlatCalcCostItem();
		String sno = "";
		int level = 1;
		if (calcCostItem != null) {
			CostItem unit = (CostItem) speclisting.getOwner();
			sno = new StringBuilder(String.valueOf(calcCostItem.getSno())).append(".").append(unit.indexOf(speclisting) + 1).toString();
			level = level + ((FlatCalcCostItem) calcCostItem).getLevel();
		}
		item.setSno(sno);
		item.setCode(new StringBuilder("_").append(speclisting.getId()).append("_").toString());
		item.setName(speclisting.getName());
		item.setLevel(level);
		Double total = null;
		// The total comes from the script named by code, if it is a GrpListing or a StepCost. Rate
		// 100 and an empty base expression are set only when a total was found.
		IScript script = speclisting.getObjectByName(code);
		if (script instanceof GrpListing) {
			total = ((GrpListing) script).getTotal();
			item.setAudit(((GrpListing) script).getAudit());
		} else if (script instanceof StepCost) {
			total = ((StepCost) script).getStepCostListingTotal();
			item.setAudit(((StepCost) script).getAudit());
		}
		if (total != null) {
			item.setTotal(total);
			Expression exp = new Expression();
			exp.setExpr(StringUtil.formatDecimalByDef(total));
			exp.setValue(total);
			item.setRate(100d);
			item.setBaseExpression("");
		}
		return CollectionUtil.createList(item);
	}

	/**
	 * Returns null, not an empty list, when the script has no captions. Only level-0 captions
	 * become rows, all at the same level.
	 */
	private List<FlatCalcCostItem> createFlatCostItemByUnitCost(SpecListing speclisting, String code, CalcCostItem tempItem) {
		IScript sc = speclisting.getObjectByName(code);
		List<Caption> captions = null;
		if (sc instanceof GrpListing) {
			captions = ((GrpListing) sc).getCaptions();
		} else if (sc instanceof StepCost) {
			captions = ((StepCost) sc).getCaptions();
		}
		if (CollectionUtil.isEmpty(captions)) {
			return null;
		}
		List<FlatCalcCostItem> result = new ArrayList<FlatCalcCostItem>();
		String parentSno = "";
		int level = 1;
		if (tempItem != null) {
			parentSno = new StringBuilder(String.valueOf(tempItem.getSno())).append(".").toString();
			level = level + ((FlatCalcCostItem) tempItem).getLevel();
		}
		int subIndex = 1;
		List<String> befCapNames = new ArrayList<String>();
		// Numbering continues after the level-0 captions of earlier listings, and their names are
		// collected into befCapNames.
		subIndex = getCapIndex(speclisting, sc, subIndex, befCapNames);
		for (Caption caption : captions) {
			if (caption.getLevel() != 0) {
				continue;
			}
			FlatCalcCostItem item = new FlatCalcCostItem();
			
			// A caption name already used by an earlier listing reuses the current number without
			// advancing it. For example, with subIndex 4, a new name "S" gets "x.4" and the
			// counter moves to 5, then a seen name "P" gets "x.5" and the counter stays at 5.
			if(!befCapNames.contains(caption.getName())) {
				item.setSno(new StringBuilder(String.valueOf(parentSno)).append(subIndex++).toString());
			} else {
				item.setSno(new StringBuilder(String.valueOf(parentSno)).append(subIndex).toString());
			}
			item.setCode(new StringBuilder("_").append(caption.getId()).append("_").toString());
			item.setName(caption.getName());
			item.setLevel(level);
			Double tempTotal = caption.getTotal();
			if(tempTotal != null) {
				item.setTotal(tempTotal);
				Expression exp = new Expression();
				exp.setExpr(StringUtil.formatDecimalByDef(tempTotal));
				exp.setValue(tempTotal);
				item.setRate(100d);
				item.setBaseExpression("");
			}
			item.setAudit(caption.getAudit());
			result.add(item);
		}
		return result;
	}
	
	// 统计当前专业之前各专业的一级标题，返回下一个序号
	private int getCapIndex(SpecListing speclisting, IScript sc, int subIndex, List<String> befCapNames) {
		// The first listing in its owner returns subIndex unchanged.
		CostItem unit = (CostItem) speclisting.getOwner();
		int curSpecIndex = unit.indexOf(speclisting);
		if(curSpecIndex > 0) {
			List<SpecListing> specListings = unit.getChildrenByClass(SpecListing.class);
			int level0CaptionCount = 0;
			// Each earlier listing must have at least one child of the same kind as sc, since
			// get(0) reads the first one.
			for (int index = 0; index < curSpecIndex; index++) {
				SpecListing befSpecListing = specListings.get(index);
				List<Caption> befCaptions = null;
				if (sc instanceof GrpListing) {
					GrpListing grpListing = befSpecListing.getChildrenByClass(GrpListing.class).get(0);
					befCaptions = grpListing.getCaptions();
				} else if (sc instanceof StepCost) {
					StepCost stepCost = befSpecListing.getChildrenByClass(StepCost.class).get(0);
					befCaptions = stepCost.getCaptions();
				}
				if(!CollectionUtil.isEmpty(befCaptions)) {
					for (Caption caption : befCaptions) {
						if (caption.getLevel() == 0) {
							if(!befCapNames.contains(caption.getName())) {
								befCapNames.add(caption.getName());
							}
							// Every level-0 caption is counted, repeats included, though each name
							// is collected only once.
							level0CaptionCount++;
						}
					}
				}
			}
			// For example, earlier listings with 2 and 3 level-0 captions make the next number 6.
			subIndex = level0CaptionCount + 1;
			return subIndex;
		} else {
			return subIndex;
		}
	}

	/**
	 * 按合并策略将汇总数据合并或插入到当前已有的汇总数据中
	 * @param costTabSums 待插入的汇总数据
	 * @param currentCostTabSums 当前已有的汇总数据
	 * @param stategy 合并策略
	 * @return 插入后的汇总数据
	 */
	public List<BaseItem> insertCostTabSums(List<BaseItem> costTabSums, List<BaseItem> currentCostTabSums, MergeStategy stategy) {
		List<BaseItem> newCostTabSums = new ArrayList<BaseItem>();
		List<BaseItem> tempCostTabSums = new ArrayList<BaseItem>();
		if (CollectionUtil.isEmpty(costTabSums)) {
			return newCostTabSums;
		}
		if (CollectionUtil.isEmpty(currentCostTabSums)) {
			newCostTabSums.addAll(costTabSums);
			return newCostTabSums;
		}
		newCostTabSums.addAll(currentCostTabSums);
		for (BaseItem baseItem : costTabSums) {
			CostTabSum costTabSum = (CostTabSum) baseItem;
			if (execInsertSame(costTabSum, stategy, currentCostTabSums, newCostTabSums, tempCostTabSums)) {
				continue;
			}
			if (execInsertSimilar(costTabSum, currentCostTabSums, newCostTabSums, tempCostTabSums)) {
				continue;
			}
			tempCostTabSums.add(baseItem);
		}
		newCostTabSums.addAll(tempCostTabSums);
		return newCostTabSums;
	}
	
	/**
	 * Matching is done through merge on code, and on name when cmpName is set. Matched rows are
	 * combined value by value through mergeSame rather than by addCostTab.
	 */
	public List<BaseItem> insertXmlCostTabSums(List<BaseItem> costTabSums, List<BaseItem> currentCostTabSums, boolean cmpName) {
		List<BaseItem> newCostTabSums = new ArrayList<BaseItem>();
		List<BaseItem> tempCostTabSums = new ArrayList<BaseItem>();
		if (CollectionUtil.isEmpty(costTabSums)) {
			return newCostTabSums;
		}
		if (CollectionUtil.isEmpty(currentCostTabSums)) {
			newCostTabSums.addAll(costTabSums);
			return newCostTabSums;
		}
		newCostTabSums.addAll(currentCostTabSums);
		for (BaseItem baseItem : costTabSums) {
			CostTabSum costTabSum = (CostTabSum) baseItem;
			if (merge(costTabSum, currentCostTabSums, newCostTabSums, tempCostTabSums, cmpName)) {
				continue;
			}
			if (execInsertSimilar(costTabSum, currentCostTabSums, newCostTabSums, tempCostTabSums)) {
				continue;
			}
			tempCostTabSums.add(baseItem);
		}
		newCostTabSums.addAll(tempCostTabSums);
		return newCostTabSums;
	}
	
	/**
	 * A current row that is the same but that the strategy refuses to merge does not end the
	 * search. Later current rows are still tried.
	 */
	private boolean execInsertSame(CostTabSum costTabSum, MergeStategy stategy, List<BaseItem> currentCostTabSums, List<BaseItem> newCostTabSums, List<BaseItem> tempCostTabSums) {
		boolean result = false;
		for (BaseItem currentBaseItem : currentCostTabSums) {
			CostTabSum tempCostTabSum = (CostTabSum) currentBaseItem;
			if (costTabSum.same(tempCostTabSum)) {
				if (stategy.canMerge(costTabSum, tempCostTabSum)) {
					tempCostTabSum.addCostTab(costTabSum);
					newCostTabSums.addAll(newCostTabSums.indexOf(tempCostTabSum), tempCostTabSums);
					tempCostTabSums.clear();
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
