/*
 * Orders JXCondition objects for grouping. A null option list counts the same as an empty one, and
 * conditions with no options sort before those that have options. Two conditions that both have
 * options sort by option count, ascending. Every remaining tie falls back to a case-insensitive
 * comparison of their condition numbers.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;

import java.util.Comparator;
import java.util.List;

/**
 * 分组排序
 * */
class GroupComparator implements Comparator<JXCondition> {
	
	@Override
	public int compare(JXCondition source, JXCondition target) {
		
		List<OptionOperate> lstSourceOption = source.getOptionOperates();
		List<OptionOperate> lstTargetOption = target.getOptionOperates();
		
		if(lstSourceOption != null && lstTargetOption != null) {
			if(!lstSourceOption.isEmpty() && !lstTargetOption.isEmpty()) {
				// List sizes are never negative, so this difference cannot overflow; e.g. 3
				// options against 5 returns -2, and the 3-option condition comes first.
				if(lstSourceOption.size() - lstTargetOption.size() != 0) {
					return lstSourceOption.size() - lstTargetOption.size();
				}else {
					return source.getConNo().compareToIgnoreCase(target.getConNo());
				}
			}else {
				if(!lstSourceOption.isEmpty()) {
					return 1;
				}else if(!lstTargetOption.isEmpty()) {
					return -1;
				}else {
					return source.getConNo().compareToIgnoreCase(target.getConNo());
				}
			}
		}else {
			if(lstSourceOption != null) {
				if(!lstSourceOption.isEmpty()) {
					return 1;
				}else {
					return source.getConNo().compareToIgnoreCase(target.getConNo());
				}
			}else if(lstTargetOption != null) {
				if(!lstTargetOption.isEmpty()) {
					return -1;
				}else {
					return source.getConNo().compareToIgnoreCase(target.getConNo());
				}
			}else {
				return source.getConNo().compareToIgnoreCase(target.getConNo());
			}
		}
		
	}

}
