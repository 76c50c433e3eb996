/*
 * Supplies grid cell values for FlatSumCostItem rows by field name, unwrapping a TreeNode to its
 * data first; any other field or element type is left to EasyDataViewer.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.cost.extend.sumcost.FlatSumCostItem;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.StringUtil;

/**
 * FlatSumCostItem的数据视图器
 *
 */
public class FlatSumCostItemDataViewer extends EasyDataViewer{
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(fieldName == null || "".equals(fieldName)) return null;
		Object element = obj;
		if(obj instanceof TreeNode) {
			TreeNode node = (TreeNode)obj;
			element = node.getData();
		}
		if(element instanceof FlatSumCostItem) {			
			FlatSumCostItem item = (FlatSumCostItem)element;
			if("sno".equals(fieldName)) {
				return item.getSno();
			}else if("name".equals(fieldName)) {
				return item.getName();
			}else if("total".equals(fieldName)) {
				// The row named 规费明细 shows a blank total.
				if("规费明细".equals(item.getName())){
					return "";
				}
				return StringUtil.formatDecimalByDef(item.getValue());
			}else if("code".equals(fieldName)){
				return item.getCode();
			}else if("auditTotal".equals(fieldName)){
				// The audit value is returned as stored, without the decimal formatting used for
				// total.
				return item.getAuditValue();
			}
		}
		return super.getFieldValue(element, fieldName);
	}
}
