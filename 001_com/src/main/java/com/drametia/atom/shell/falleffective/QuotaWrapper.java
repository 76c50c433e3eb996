/*
 * Wraps one non-null Quota together with a list of SortLinker objects attached to it. Linkers are
 * added and removed by equality, and addSortLinker skips duplicates. Each of the three string
 * getters joins the matching text of every linker in list order, and returns an empty string when
 * no linkers are attached. isSettedCondition and removeSettedCondition both treat a linker as set
 * when its getOptionValueWithNone text is non-empty. Whether a linker is available is decided by
 * FallEffectUtils from the quota and the name of the linker's group sort.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 可调用包装类
 * 
 * */
public class QuotaWrapper {
	
	/**
	 * 可调用
	 * */
	private Quota quota;

	/**
	 * 排序条件 连接器 列表
	 */
	private List<SortLinker> lstSortLinkers = new ArrayList<>();

	public QuotaWrapper(Quota quota) {
		if(quota == null) {
			throw new IllegalArgumentException("参数不能为null");
		}
		this.quota = quota;
	}

	public Quota getQuota() {
		return this.quota;
	}

	/**
	 * Returns the live list, so callers can change it directly and bypass the duplicate check in
	 * addSortLinker.
	 */
	public List<SortLinker> getSortLinkers() {
		return this.lstSortLinkers;
	}

	public void addSortLinker(SortLinker sortLinker) {
		if(!this.lstSortLinkers.contains(sortLinker)) {
			this.lstSortLinkers.add(sortLinker);
		}
	}
	
	public void removeSortLinkers() {
		this.lstSortLinkers.clear();
	}
	
	public void removeSortLinker(SortLinker  sortLinker) {
		if(this.lstSortLinkers.contains(sortLinker)) {
			this.lstSortLinkers.remove(sortLinker);
		}
	}
	
	public boolean contains(SortLinker sortLinker) {
		return this.lstSortLinkers.contains(sortLinker);
	}
	
	/**
	 * 判断排序条件是否可用
	 * */
	public boolean isAvailable(SortLinker sortLinker) {
		Quota quota = getQuota();

		// Needs sortLinker and its group sort to be non-null; only the sort name reaches the
		// availability check.
		JXConGroupSort groupSort = sortLinker.getGroupSort();
		String sortName = groupSort.getName();
		
		return FallEffectUtils.isSortAvailable(quota, sortName);
	}
	
	/**
	 * 获取包含"一致"的具体条件
	 */
	public String getConditionWithNone() {
		StringBuffer stringBuffer = new StringBuffer();
		if(this.lstSortLinkers.isEmpty()) {
			return stringBuffer.toString();
		}
		for(SortLinker sortLinker : this.lstSortLinkers) {
			String condition = sortLinker.getConditionWithNone();
			stringBuffer.append(condition);
		}
		return stringBuffer.toString();
	}
	
	/**
	 * 获取不包含"一致"的具体条件
	 */
	public String getConditionWithoutNone() {
		StringBuffer stringBuffer = new StringBuffer();
		if(this.lstSortLinkers.isEmpty()) {
			return stringBuffer.toString();
		}
		for(SortLinker sortLinker : this.lstSortLinkers) {
			String condition = sortLinker.getConditionWithoutNone();
			stringBuffer.append(condition);
		}
		return stringBuffer.toString();
	}

	/**
	 * 获取条件选项,包含“一致”项
	 * */
	public String getOptionValueWithNone() {
		StringBuffer stringBuffer = new StringBuffer();
		if(this.lstSortLinkers.isEmpty()) {
			return stringBuffer.toString();
		}
		for(SortLinker sortLinker : this.lstSortLinkers) {
			String conditionValue = sortLinker.getOptionValueWithNone();
			stringBuffer.append(conditionValue);
		}
		return stringBuffer.toString();
	}
	
	/**
	 * 判断是否有条件项已经被设置
	 * */
	public boolean isSettedCondition() {
		if(this.lstSortLinkers.isEmpty()) {
			return false;
		}
		String condition = getOptionValueWithNone();
		// This is non-empty only when at least one linker gives a non-empty option value, because
		// the values are simply joined.
		return !condition.equals("");
	}
	
	/**
	 * 移除已经被设置的条件项
	 * */
	public void removeSettedCondition() {
		if(this.lstSortLinkers.isEmpty()) {
			return;
		}

		// Removal goes through the iterator so the list can shrink during traversal without a
		// ConcurrentModificationException.
		Iterator<SortLinker> iterator = this.lstSortLinkers.iterator();
		while(iterator.hasNext()) {
			SortLinker sortLinker = iterator.next();
			String conditionValue = sortLinker.getOptionValueWithNone();
			if(!StringUtil.isStringEmptyOrNull(conditionValue)) {
				iterator.remove();
			}
		}		
	}
	
}
