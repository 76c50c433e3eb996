/*
 * Merges the rows of the SpecListing cost tabs returned by getZYGCZGCost into summary child rows.
 * Rows equal in name, level, rate, unit, work content and remark are folded into one summary row
 * by adding their totals and remarks, and each new combination becomes a new child. When printing
 * with a SpecListing in PrintCons.costItem, only that listing is read; otherwise every child of
 * the wrapped costItem is read, each cast to SpecListing. Each tab is cloned before its rows are
 * read.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 *专业工程暂估价格汇总对象
 */
public class ZYGCZGCostTabSum extends CostTabSum {
	private String content;	// 专业工程暂估内容字段

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ZYGCZGCostTabSum(CostItem costItem,String tabCode) {
		super(costItem,tabCode);
	}
	
	/**
	 * The rate is passed to the parent as 0 and set afterwards by createCalcCostItem, and the last
	 * parent argument is fixed at 0.
	 */
	protected ZYGCZGCostTabSum(String sno, String code, String name, String unit
			, double rate, double total,
			String remark, String content, int level) {
		super(sno, code, name, unit, rate, total, remark, 0D);
		
		this.content = content;
		this.setLevel(level);
	}
	
	/**
	 * Copies sno, code, name, units, total, remark, work content and level from the source row,
	 * then copies its rate; a null source gives null.
	 */
	private ZYGCZGCostTabSum createCalcCostItem(FlatCalcCostItem zygczgjItem) {
		if (zygczgjItem != null) {
			ZYGCZGCostTabSum zygczgjCostTabSum = new ZYGCZGCostTabSum(
					zygczgjItem.getSno(),
					zygczgjItem.getCode(),
					zygczgjItem.getName(),
					zygczgjItem.getUnits(),
					0D,
					zygczgjItem.getTotal(),
					zygczgjItem.getRemark(),
					zygczgjItem.getWorkContent(),
					zygczgjItem.getLevel()
					);
			zygczgjCostTabSum.setRate(zygczgjItem.getRate());
			return zygczgjCostTabSum;
		}
		return null;
	}
	
	/**
	 * Adds the source row's total to this summary row, e.g. 100 plus 25.5 gives 125.5, then merges
	 * the source remark.
	 */
	private void addCostTab(FlatCalcCostItem zygczgjCostitem) {
		if (zygczgjCostitem != null) {
			this.setTotal(this.getTotal() + zygczgjCostitem.getTotal());
		}
		addRemark(zygczgjCostitem);
	}
	
	/**
	 * A trimmed, non-empty remark is stored as is when this row has none, skipped when it is
	 * already contained, and otherwise appended after a space, e.g. 'A' then 'B' gives 'A B'.
	 */
	private void addRemark(FlatCalcCostItem zygczgjCostitem) {
		String itemRemark = zygczgjCostitem.getRemark();
		if (StringUtil.isStringEmptyOrNull(itemRemark)) {
			return;
		}
		itemRemark = itemRemark.trim();
		if (StringUtil.isStringEmptyOrNull(remark)) {
			remark = itemRemark;
			return;
		}
		if (remark.contains(itemRemark)) {
			return;
		}
		remark += (" " + itemRemark);
	}
	
    @Override
    public void sumCalcInPrintReport() {
    	// Rows are read from a clone of the listing's tab, not from the tab itself.
    	if (PrintCons.costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) PrintCons.costItem;
			CostTab tempTab = specListing.getZYGCZGCost();
			
			CostTab costTab = null;
			try {
				costTab = tempTab.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			if (costTab.hasChildren()) {
				for (int j = 0; j < costTab.getChildren().size(); j++) {
					// 临时的专业暂估行对象
					FlatCalcCostItem tempItem = (FlatCalcCostItem)costTab.getItem(j);
					boolean exist = false;
					// Existing summary rows are searched in order; the first match takes in the
					// row and ends the search, so each source row is counted once.
					if (items != null) {
						for (int k = 0; k < items.size(); k++) {
							
							ZYGCZGCostTabSum costTabSum = (ZYGCZGCostTabSum) items.get(k);
							if (costTabSum.isSameCostTabSum(tempItem)) {
								exist = true;
								
								costTabSum.addCostTab(tempItem);
								break;
							}
						}
					}
					// No existing summary matches, so this row becomes a new child.
					if (!exist) {
						this.add(createCalcCostItem(tempItem));
					}
				}
			}
		} else {
			sumCalcInExportXml();
		}
	}
    
    /**
     * Runs the same merge over every child of costItem in order, so equal rows from different
     * listings end up in one summary row.
     */
    @Override
    public void sumCalcInExportXml() {
    	if (costItem != null && costItem.hasChildren()) {
			for(int i = 0; i< costItem.getChildren().size(); i++) {
				SpecListing specListing = (SpecListing) costItem.getItem(i);
				CostTab tempTab = specListing.getZYGCZGCost();
				
				CostTab costTab = null;
				try {
					costTab = tempTab.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				if (costTab.hasChildren()) {
					for (int j = 0; j < costTab.getChildren().size(); j++) {
						// 临时的专业暂估行对象
						FlatCalcCostItem tempItem = (FlatCalcCostItem)costTab.getItem(j);
						boolean exist = false;
						if (items != null) {
							for (int k = 0; k < items.size(); k++) {
								
								ZYGCZGCostTabSum costTabSum = (ZYGCZGCostTabSum) items.get(k);
								if (costTabSum.isSameCostTabSum(tempItem)) {
									exist = true;
									
									costTabSum.addCostTab(tempItem);
									break;
								}
							}
						}
						if (!exist) {
							this.add(createCalcCostItem(tempItem));
						}
					}
				}
			}
		}
    }
    
    /**
     * Rates are compared with NumberUtil.sameDouble7e, levels exactly, and the other four keys
     * with StringUtil.sameStr; all six must match.
     */
    public boolean isSameCostTabSum(FlatCalcCostItem item) {
    	if (
    			StringUtil.sameStr(getName(), item.getName()    			)&&
    			(item.getLevel() == getLevel()     			)&&
    			NumberUtil.sameDouble7e(getRate(), item.getRate())&&
    			StringUtil.sameStr(getUnit(), item.getUnits())&&
    			StringUtil.sameStr(getContent(), item.getWorkContent())&&
    			StringUtil.sameStr(getRemark(), item.getRemark())
    			
    			) {
			return true;
		}
    	return false;
    }
}
