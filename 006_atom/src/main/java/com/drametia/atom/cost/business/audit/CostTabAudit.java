/*
 * Computes the audit total of a cost table. It collects the table's CalcCostItem children and
 * orders them with AuditCodeSorter, reusing the cached order in calcIndex while it is still valid.
 * Each item's audit is then calculated in that order, and its total is added to the result value
 * set under the item's code. The table total comes either from the "CIAll" sum or from the table's
 * own sum code.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.ICostTabAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.sort.AbstractSorter;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 費用彙總用標准實現類
 */
public class CostTabAudit extends BaseAudit implements ICostTabAudit {

	/** 排序后的原始流水號全集 */
	private int[] calcIndex;

	@Override
	protected int calcing(CostItem src, IProjectParam projParam) {

		// Any other source returns 0 and leaves the audit total as it was.
		if (src instanceof CostTab) {
			return calcingCostTab((CostTab) src, projParam);
		}

		return 0;
	}

	private int calcingCostTab(CostTab costTab, IProjectParam projParam) {

		int result = 0;
		if (costTab == null) {
			return result;
		}
		List<CalcCostItem> tempItemList = new ArrayList<CalcCostItem>();
		fillItemList(costTab, tempItemList);
		// 進行排序過程
		sortForCalc(tempItemList);
		// 執行定算過程
		calcFlatCostTab(costTab, projParam, tempItemList);
		tempItemList = null;
		return result;
	}

	protected void calcFlatCostTab(CostTab costTab, IProjectParam projParam, List<CalcCostItem> tempItemList) {

		ValueSet vs = getResultValueSet();
		// 無自訂彙總碼時，按CIAll彙總；否則按彙總碼取值
		if (costTab.getSumCode() == null || "".equals(costTab.getSumCode())) {
			// The first child's level decides which flat items count toward CIAll. With a first
			// level of 1, only level-1 items are added and deeper ones appear only under their
			// codes. If the first child is not flat, firstLevel stays -1 and no flat item reaches
			// CIAll.
			int firstLevel = -1;// 取得第一層Level，其下視為不分層的明細項
			if (costTab.hasChildren()) { // 提前根據第1個屬性值，確定本費用的所有記錄的統一屬性
				if (costTab.getItem(0) instanceof FlatCalcCostItem) {
					firstLevel = ((FlatCalcCostItem) costTab.getItem(0)).getLevel();
				}
			}
			for (int i = 0; i < tempItemList.size(); i++) {
				CalcCostItem cci = tempItemList.get(i);
				BaseAudit ccAudit = (BaseAudit) cci.getAudit();
				double auditTotal = 0;
				if (ccAudit != null) {
					// Each item's audit is calculated here, in the sorted order.
					ccAudit.calc(cci, projParam);
					auditTotal = ccAudit.getAuditTotal();
				}
				String cCode = cci.getCode();
				// A blank or whitespace-only code skips the by-code sum, but the item still counts
				// toward CIAll and ZD.
				if (cCode != null && !"".equals(cCode.trim())) {
					vs.add(cCode, auditTotal);
				}
				// 彙總第一層項的合計值
				if (cci instanceof FlatCalcCostItem) {
					if (firstLevel >= 0) {
						if (((FlatCalcCostItem) cci).getLevel() == firstLevel) {
							vs.add("CIAll", auditTotal);
						}
					}
				} else {
					vs.add("CIAll", auditTotal);
				}
				if (cci.isZDItem()) {
					vs.add("ZD", auditTotal);
				}
			}
			// The total is rounded only when the owner supplies precision control; otherwise the
			// raw CIAll sum is used.
			if (costTab.getOwner() instanceof ICostTabPrecisionCtrl) {
				ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl) costTab.getOwner();
				boolean isSumCode = true;
				int totalDec = iPc.getAuditCostTabTotalPrecision(projParam, costTab.getCode(), "", isSumCode);

				double tempTotal = ValueSetUtil.getValue("CIAll", vs);
				setAuditTotal(FuncMath.roundFloatTo(tempTotal, totalDec));
			} else {
				setAuditTotal(ValueSetUtil.getValue("CIAll", vs));
			}
		} else {
			// With a sum code set, CIAll is never accumulated. The total becomes the value-set
			// entry for that code.
			for (int i = 0; i < tempItemList.size(); i++) {
				CalcCostItem cci = tempItemList.get(i);
				BaseAudit ccAudit = (BaseAudit) cci.getAudit();
				double auditTotal = 0;
				if (ccAudit != null) {
					ccAudit.calc(cci, projParam);
					auditTotal = ccAudit.getAuditTotal();
				}
				String cCode = cci.getCode();
				if (cCode != null && !"".equals(cCode.trim())) {
					vs.add(cCode, auditTotal);
				}
				if (cci.isZDItem()) {
					vs.add("ZD", auditTotal);
				}
			}

			setAuditTotal(ValueSetUtil.getValue(costTab.getSumCode(), vs));
		}
	}

	private void fillItemList(CostTab costTab, List<CalcCostItem> target) {
		if (costTab.hasChildren()) {
			List<BaseItem> items = costTab.getChildren();
			for (BaseItem item : items) {
				if (item instanceof CalcCostItem) {
					target.add((CalcCostItem) item);
				}
			}
		}
	}

	/**
	 * 費用項排序過程：已排序且數量未變時沿用原排序結果，否則重新排序
	 *
	 * @param cciList 目標清單
	 */
	protected void sortForCalc(List<CalcCostItem> cciList) {
		if (cciList == null || cciList.size() == 0) {
			return;
		}

		// The cached order is reused only when the item count matches and every item's audit still
		// reports sorted. A matching count alone does not detect swapped items, so markResort or a
		// cleared sorted flag forces a rebuild.
		boolean sort = calcIndex != null && calcIndex.length == cciList.size();
		loop: { // 已排序時，不需要重複排序
			if (sort) {
				for (CalcCostItem calcCostItem : cciList) {
					// Any missing audit is created before the cast, and the cast expects a
					// NormalCalcCostItemAudit.
					checkAudit(calcCostItem);
					NormalCalcCostItemAudit audit = (NormalCalcCostItemAudit) calcCostItem.getAudit();
					if (!audit.isSorted()) {
						sort = false;
						break loop;
					}
				}
			}
		}
		// 依據數量設置說明檢查更新前，跳過重复排序計算
		if (!sort) {

			AbstractSorter<CalcCostItem> abs = new AuditCodeSorter(cciList);

			calcIndex = abs.outputSortedItems(cciList);
			for (CalcCostItem calcCostItem : cciList) {
				checkAudit(calcCostItem);
				NormalCalcCostItemAudit audit = (NormalCalcCostItemAudit) calcCostItem.getAudit();
				// Marking every audit sorted lets the next call take the cached path.
				audit.setSorted(true);
			}
			abs = null;
		} else {
			List<CalcCostItem> toSortList = new ArrayList<CalcCostItem>();
			toSortList.addAll(cciList);
			cciList.clear();
			// The list is rebuilt from a copy using calcIndex. For items [A,B,C] with calcIndex
			// {2,0,1}, the list becomes [C,A,B].
			for (int i = 0; i < calcIndex.length; i++) {
				cciList.add(toSortList.get(calcIndex[i]));
			}
		}
	}

	/**
	 * 檢查并創建對應的標准情況
	 * 
	 * @param calcCostItem
	 */
	private void checkAudit(CalcCostItem calcCostItem) {

		// Missing audits are created through the shared manager's class map.
		if (calcCostItem.getAudit() == null) {
			calcCostItem.setAudit(CostAuditManager.getInstance().createAudit(calcCostItem.getClass()));
		}
	}

	@Override
	public void markResort() {
		// Clearing the cache makes the next sortForCalc sort again.
		calcIndex = null;
	}
}
