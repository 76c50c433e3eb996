/*
 * Collects every calculated item under the given cost tab and wraps the list in a code sorter, the
 * audit variant when inAudit is set; CostItemCodeDealer uses it to detect circular references.
 */
package com.drametia.atom.shell.costtab.dealer;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.cost.business.audit.AuditCodeSorter;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据取费表创建费用代码排序器
 */
public class CodeSorterCreator {
	
	public CodeSorter createSort(CostTab costTab,boolean inAudit) {
		List<CalcCostItem> cciList = new ArrayList<CalcCostItem>();
		costTab.collectCalcItemUnderTab(costTab, cciList);
		if(inAudit){
			return new AuditCodeSorter(cciList);
		}
		return new CodeSorter(cciList);
	}
	
}
