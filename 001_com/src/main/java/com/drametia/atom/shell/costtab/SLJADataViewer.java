/*
 * Gives grid cell values for cost-item rows in the detail grid: name comes straight from the item,
 * and audit.totalDiff comes from the item's audit, or is the item's own total when it has no
 * audit. Objects that are not cost items go to the base class's edit-value lookup, and all other
 * fields use the base field lookup.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

public class SLJADataViewer extends EasyDataViewer {
	
	@Override
    public Object getFieldValue(Object obj, String fieldName) {
        if (!(obj instanceof CostItem)) {
            return super.getFieldEditValue(obj, fieldName);
        }
        CostItem costItem = (CostItem)obj;
        if ("name".equals(fieldName)) {
            return costItem.getName();
        } else if (StringUtil.sameStr(fieldName, "audit.totalDiff")) {
        	BaseAudit audit = (BaseAudit) costItem.getAudit();
        	if(audit == null) {
        		return costItem.getTotal();
        	}
            return audit.getTotalDiff(costItem);
        } else {
            return super.getFieldValue(obj, fieldName);
        }
    }
}
