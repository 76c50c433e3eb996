/*
 * One option of a cost tab extension, picked by its type, that adds or removes its CostTabAddFee
 * entries on a given tab. It also keeps the tab's comma-separated sum-code list in step. Each call
 * first strips this option's sum codes from the tab and then appends them again unless undoing, so
 * repeated calls do not duplicate them. An option with no add-fees leaves the tab untouched.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

public class CostTabOption {

	private String type;
	private String name;
	private  String sumCode;
	private List<CostTabAddFee> addfees;

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getSumCode() {
		return sumCode;
	}

	public void setSumCode(String sumCode) {
		this.sumCode = sumCode;
	}
	
	public List<CostTabAddFee> getAddfees() {
		return addfees;
	}

	public void setAddfees(List<CostTabAddFee> addfees) {
		this.addfees = addfees;
	}
	
	public void dealAddFee(CostTab costTab,boolean undo){
		if(CollectionUtil.isEmpty(addfees))
			return;
		this.dealSumCode(costTab, undo);
		for(CostTabAddFee fee:addfees){
			fee.dealAddFee(costTab, undo);
		}
	}
	
	/**
	 * Unlike dealAddFee, this always re-adds the sum codes, and undo is passed only to the fees.
	 */
	public void applyFeeRate(CostTab costTab, boolean remainUserRate,boolean undo){
		if(CollectionUtil.isEmpty(addfees))
			return;
		this.dealSumCode(costTab, false);
		for(CostTabAddFee fee:addfees){
			fee.applyFeeRate(costTab,remainUserRate,undo);
		}
	}

	private void dealSumCode(CostTab costTab, boolean undo) {
		removeSumCode(costTab);
		if(!undo)
			addSumCode(costTab);
	}

	/**
	 * For example, "A" with sumCode "X" becomes "A,X", and an empty list becomes "X".
	 */
	private void addSumCode(CostTab costTab) {
		if(StringUtil.isStringEmptyOrNull(sumCode))
			return;
		String allSumCode = costTab.getAllSumCode();
		if(StringUtil.isStringEmptyOrNull(allSumCode) ){
			allSumCode = sumCode;
		}else{
			allSumCode += ","+sumCode;
		}
		costTab.setAllSumCode(allSumCode);
	}
	
	/**
	 * Removes, ignoring case, every code listed in sumCode from the tab's list and joins the rest
	 * again. For example, "A,b,C" with sumCode "B,C" becomes "A".
	 */
	private void removeSumCode(CostTab costTab){
		if(StringUtil.isStringEmptyOrNull(sumCode))
			return;
		String allSumCode = costTab.getAllSumCode();
		if(StringUtil.isStringEmptyOrNull(allSumCode) )
			return;
		String[] codes = allSumCode.split(",");
    	List<String> codeList = CollectionUtil.asList(codes);
    	Iterator<String> iterator = codeList.iterator();	
    	String[] removeCodes = sumCode.split(",");
    	while (iterator.hasNext()) {
			String code = iterator.next();
			for(String removeCode:removeCodes){
				if(StringUtil.sameStrIgnoreCase(code, removeCode)){
					iterator.remove();
				}
			}
		}
    	allSumCode = StringUtil.join(codeList, ",");
		costTab.setAllSumCode(allSumCode);
	}
	
}
