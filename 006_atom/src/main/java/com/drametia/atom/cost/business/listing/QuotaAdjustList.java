/*
 * Keeps an ordered list of adjustments for a quota and applies them in list order. It can build
 * adjustments from expression strings and add, insert, replace or remove them by position or by
 * name prefix. Entries built from text go through genQuotaAdjust, which rejects a null or blank
 * expression; addAdjust and insertAdjust then return null and leave the list unchanged. doAdjust
 * runs each adjustment against the quota, and on the first failure it cuts the list from the
 * failing entry onward before rethrowing. adjustNo and dupeAdjMark are only stored and returned
 * here.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuotaAdjustList implements Cloneable {

	/** 调整序号 **/
	private int adjustNo = 0;
	/** 调整列表 **/
	private List<QuotaAdjust> adjList = new ArrayList<>();

	/** 重复调整项标识 **/
	private int dupeAdjMark = 0;

	public int getAdjustNo() {
		return adjustNo;
	}

	public void setAdjustNo(int adjustNo) {
		this.adjustNo = adjustNo;
	}

	public List<QuotaAdjust> getAdjList() {
		return adjList;
	}

	public void setAdjList(List<QuotaAdjust> adjList) {
		this.adjList = adjList;
	}

	/** 执行调整，出错时删除出错项及其之后的调整项 **/
	public void doAdjust(Quota quota) throws BusinessException {
		// Adjustments already applied to the quota before a failure are not undone here; only the
		// list is trimmed.
		for (QuotaAdjust qa : adjList) {
			try {
				qa.doAdjust(quota);
			} catch (BusinessException e) {
				// indexOf finds the first entry equal to qa, and delAdjust removes that index and
				// everything after it. For example, with 5 entries and a failure at index 2,
				// entries 0 and 1 remain. The rethrow right after the removal ends the loop, so it
				// never continues over the shortened list.
				delAdjust(adjList.indexOf(qa));
				throw e;
			}
		}
	}

	/**
	 * 删除名称以指定标识开头的所有调整项
	 *
	 * @param mark
	 */
	public void removeAdjustsByMark(String mark) {
		// A null mark removes nothing, and entries whose name is null are always kept; removal
		// goes through the iterator so the list can shrink during the walk.
		if (mark != null) {
			Iterator<QuotaAdjust> iterator = adjList.iterator();
			while (iterator.hasNext()) {
				QuotaAdjust adjust = iterator.next();
				String stdName = adjust.getStdAdjName();
				if (stdName != null && stdName.startsWith(mark)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 查找首个名称以指定标识开头的调整项的位置，未找到返回-1
	 *
	 * @param mark
	 * @return
	 */
	public int findInsertPosition(String mark) {
		// Returns the index of the first match, or -1 when mark is null or nothing matches;
		// passing -1 to insertAdjust or insertAdjusts makes them append at the end.
		int pos = -1;
		if (mark != null) {
			for (int i = 0; i < adjList.size(); i++) {
				QuotaAdjust adjust = adjList.get(i);
				String stdName = adjust.getStdAdjName();
				if (stdName != null && stdName.startsWith(mark)) {
					pos = i;
					return pos;
				}
			}
		}
		return pos;
	}

	/**
	 * 添加调整
	 *
	 * @param adjExpr
	 * @param stdAdjName
	 * @param dispAtQuota
	 * @return
	 */
	public QuotaAdjust addAdjust(String adjExpr, String stdAdjName, String dispAtQuota) {
		QuotaAdjust quotaAdjust = this.genQuotaAdjust(adjExpr, stdAdjName, dispAtQuota);
		if (quotaAdjust == null) {
			return null;
		}
		adjList.add(quotaAdjust);
		return quotaAdjust;
	}

	/**
	 * 生成调整项
	 *
	 * @param adjExpr
	 * @param stdAdjName
	 * @param dispAtQuota
	 * @return
	 */
	public QuotaAdjust genQuotaAdjust(String adjExpr, String stdAdjName, String dispAtQuota) {
		if (adjExpr == null) {
			return null;
		}
		// The trimmed text is what gets stored, so "  a+b " is kept as "a+b"; text that is empty
		// after trimming yields null.
		adjExpr = adjExpr.trim();
		if ("".equals(adjExpr)) {
			return null;
		}
		QuotaAdjust quotaAdjust = new QuotaAdjust(adjExpr, stdAdjName);
		// dispAtQuota is handed to setQuotaNameConv unchanged, including when it is null.
		quotaAdjust.setQuotaNameConv(dispAtQuota);
		return quotaAdjust;
	}

	/**
	 * 插入调整
	 *
	 * @param index
	 * @param adjExpr
	 * @param stdAdjName
	 * @param dispAtQuota
	 * @return
	 */
	public QuotaAdjust insertAdjust(int index, String adjExpr, String stdAdjName, String dispAtQuota) {
		QuotaAdjust quotaAdjust = this.genQuotaAdjust(adjExpr, stdAdjName, dispAtQuota);
		if (quotaAdjust == null) {
			return null;
		}
		// Any index outside 0..size-1, including a negative one or exactly size, appends instead.
		// For example, with 3 entries and index 5, the new entry lands at position 3.
		if (index >= 0 && index < adjList.size()) {
			adjList.add(index, quotaAdjust);
		} else {
			adjList.add(quotaAdjust);
		}
		return quotaAdjust;
	}

	/**
	 * 添加调整项目
	 *
	 * @param addList
	 */
	public void addAdjusts(List<QuotaAdjust> addList) {
		if (addList == null || addList.isEmpty()) {
			return;
		}
		adjList.addAll(addList);
	}

	/**
	 * 插入调整项目
	 *
	 * @param index
	 * @param addList
	 */
	public void insertAdjusts(int index, List<QuotaAdjust> addList) {
		if (addList == null || addList.isEmpty()) {
			return;
		}
		// Same placement rule as insertAdjust: an out-of-range index appends the whole list at the
		// end, keeping its order.
		if (index >= 0 && index < adjList.size()) {
			adjList.addAll(index, addList);
		} else {
			adjList.addAll(addList);
		}
	}

	/**
	 * 删除指定序号及其之后的调整项目
	 *
	 * @param adjustNo
	 */
	public void delAdjust(int adjustNo) {
		if (adjustNo < 0) {
			return;
		}
		// Removes from the tail down to adjustNo inclusive, so the indexes still to be removed
		// never shift. With 4 entries and adjustNo 1, it removes indices 3, 2 and 1; an adjustNo
		// at or beyond size removes nothing.
		for (int i = adjList.size() - 1; i >= adjustNo; i--) {
			adjList.remove(i);
		}
	}

	/**
	 * 删除指定下标的调整
	 *
	 * @param index
	 */
	public void delAdjustAt(int index) {
		// An out-of-range index is ignored silently rather than throwing.
		if (index >= 0 && index < adjList.size()) {
			adjList.remove(index);
		}
	}

	/**
	 * 获得调整项目名称列表
	 *
	 * @return
	 */
	public List<String> getAdjustNameList() {
		List<String> adjNameList = new ArrayList<>();
		for (QuotaAdjust qa : adjList) {
			// Entries with a null name are skipped, so this list can be shorter than size() and
			// its positions need not match adjList indexes.
			if (qa.getStdAdjName() != null) {
				adjNameList.add(qa.getStdAdjName());
			}
		}
		return adjNameList;
	}

	/**
	 * 获得显示的调整名称列表
	 *
	 * @param quota
	 * @return
	 */
	public List<String> getDisplayAdjExprList(Quota quota) {
		List<String> displayAdjExprList = new ArrayList<>();
		// Display text is produced only when the quota's root is a Project, because each entry
		// needs that project's MaterialList; otherwise the result is empty. Entries yielding null
		// text are left out.
		if (quota != null && quota.getRoot() instanceof Project) {
			Project project = (Project) quota.getRoot();
			MaterialList mateList = project.getMaterialList();
			for (QuotaAdjust qa : adjList) {
				String disTitle = qa.getDisplayAdjExpr(mateList, quota);
				if (disTitle != null) {
					displayAdjExprList.add(disTitle);
				}
			}

		}
		return displayAdjExprList;
	}

	/** 深克隆，逐项克隆调整项 **/
	@Override
	public QuotaAdjustList clone() throws CloneNotSupportedException {
		// super.clone copies adjustNo and dupeAdjMark but shares the adjList reference, so a new
		// list filled with each entry's clone() replaces it; a null adjList stays null in the
		// clone.
		QuotaAdjustList adjustList = (QuotaAdjustList) super.clone();
		if (adjList != null) {
			adjustList.adjList = new ArrayList<>();
			if (adjList.isEmpty()) {
				return adjustList;
			}
			for (QuotaAdjust adjust : adjList) {
				adjustList.adjList.add(adjust.clone());
			}
		}
		return adjustList;
	}

	public int size() {
		// A null list, which setAdjList can install, counts as size 0 here and in hasAdjusts.
		return adjList == null ? 0 : adjList.size();
	}

	public int getDupeAdjMark() {
		return dupeAdjMark;
	}

	public void setDupeAdjMark(int dupeAdjMark) {
		this.dupeAdjMark = dupeAdjMark;
	}

	public boolean hasAdjusts() {
		if (this.size() > 0) {
			return true;
		}
		return false;
	}

	public QuotaAdjust replaceAdjustAt(int index, String adjExpr, String stdAdjName, String dispAtQuota) {
		// Returns null and leaves the list unchanged when the expression is rejected or the index
		// is out of range; otherwise it overwrites the entry with the one genQuotaAdjust builds
		// and returns that.
		if (StringUtil.isStringEmptyOrNull(adjExpr)) {
			return null;
		}
		if (index >= 0 && index < adjList.size()) {
			QuotaAdjust adjust = this.genQuotaAdjust(adjExpr, stdAdjName, dispAtQuota);
			adjList.set(index, adjust);
			return adjust;
		}
		return null;
	}

	public void replaceAdjustAt(int index, QuotaAdjust adjust) {
		// A null adjustment or an out-of-range index leaves the list unchanged.
		if (adjust == null) {
			return;
		}
		if (index >= 0 && index < adjList.size()) {
			adjList.set(index, adjust);
		}
	}
}
