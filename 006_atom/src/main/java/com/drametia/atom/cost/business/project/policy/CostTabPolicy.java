/*
 * Describes one fee-table policy identified by a fee code. It has helpers to find the matching
 * calculated cost item in a fee table and to compare two policies by fee code.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.support.tools.StringUtil;

public class CostTabPolicy implements Cloneable{
    
    private String feeCode;

    public String getFeeCode() {
        return feeCode;
    }

    public void setFeeCode(String feeCode) {
        this.feeCode = feeCode;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy from Object.clone; the feeCode String reference is copied as it is.
        return super.clone();
    }
    
    /**
     * 根据费用定义编码在费用表中找到对应的单个费用项
     */
    protected CalcCostItem getCostTabItemByCode(CostTab costTab, final String code) {
        if(costTab == null || costTab.subSize() == 0) return null;
        for(BaseItem item : costTab.getChildren()) {
            if(item instanceof CalcCostItem) {
                CalcCostItem cItem = (CalcCostItem)item;
                // Matches case-insensitively on direct children only, and the first match wins.
                // code must not be null, since it is the receiver of equalsIgnoreCase.
                if(code.equalsIgnoreCase(cItem.getCode())) {
                    return cItem;
                }
            }
        }
        return null;
    }
    
    /**
     * 将费用表策略应用到计算费用项上（单部件，纯通用部件工程项目等）
     */
    public void applyToCostTab(CostTab costTab, final boolean undo) {
        
    }
    
    public boolean samePolicyAdjust(CostTabPolicy tabPolicy) {
        // Two policies match when their fee codes are equal ignoring case; tabPolicy must be
        // non-null.
        return StringUtil.sameStrIgnoreCase(this.feeCode, tabPolicy.getFeeCode());
    }
    
}
