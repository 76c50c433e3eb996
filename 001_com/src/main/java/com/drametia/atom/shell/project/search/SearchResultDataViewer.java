/*
 * Read-only column mapping for search-result rows that are plain CostItem objects: code, name and
 * position are shown, and any other column gives null without asking the base viewer.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * @描述 查询结果Grid显示辅助类
 *
 */
public class SearchResultDataViewer extends EasyDataViewer
{

	@Override
	public Object getFieldValue(Object obj, String property) {
		CostItem costItem = (CostItem) obj;
		if("dispCode".equals(property)){
			return costItem.getDispCode();
		} else if ("name".equals(property)) {
			return costItem.getDispName(); 
		} else if ("position".equals(property)) {
			return CostItemUtil.getPosition(costItem);
		} 
		return null;
	}
	
}
