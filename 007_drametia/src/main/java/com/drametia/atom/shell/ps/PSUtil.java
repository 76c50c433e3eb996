/*
 * Removes the PPROGRESS_SETTLEMENT key from the extended properties of copied items so that a
 * paste does not carry that data. clearPSInfo passes each clipped object to cleanPSInfo.
 * cleanPSInfo recurses depth first into the item's cost tabs, a step item's own cost tab and all
 * of its children, and then clears the item itself.
 */
package com.drametia.atom.shell.ps;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.ICostTabSupport;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.ClipObject;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 工程经济
 */
public class PSUtil {
	
	/**
	 * 清除拷贝数据的 工程经济数据
	 * @param baseItem
	 */
	private static void cleanPSInfo(BaseItem baseItem) {
		// 清楚标签
		if(baseItem instanceof ICostTabSupport) {
			List<CostTab> costTabs = ((ICostTabSupport) baseItem).getCostTabList();
			if(!CollectionUtil.isEmpty(costTabs)) {
				for (CostTab costTab : costTabs) {
					cleanPSInfo(costTab);
				}
			} 
		}
		// 步距
		if(baseItem instanceof StepCost) {
			StepCost stepCost = (StepCost) baseItem;
			CostTab costTab = stepCost.getCostTab();  
			// The tab is passed on as returned; the recursion calls methods on it, so a step item
			// must hold a tab.
			cleanPSInfo(costTab); 
			
		}
		if(baseItem.hasChildren()) { 
			// 所有的
			for (BaseItem child : baseItem.getChildren()) {
				cleanPSInfo(child);
			} 
		}
		// 清楚自身的
		JSONObject extendProps = baseItem.getExtendProps();
		if(extendProps != null) {
			// Only this key is removed; every other extended property stays on the copied item.
			extendProps.remove("PPROGRESS_SETTLEMENT");
		} 
	}
	
	/**
	 * 清除复制数据的 投资进度信息
	 * 
	 * @param clipModel 粘贴对象
	 */
	public static void clearPSInfo(ClipModel clipModel) {
		if(clipModel == null) {
			return;
		}
		List<ClipObject> clipObjs = clipModel.getClipObjs();
		// The list is iterated with no null check, so a non-null clip model must carry a list.
		for (ClipObject clipObject : clipObjs) {
			BaseItem baseItem = clipObject.getClipObj();
			cleanPSInfo(baseItem);
		}
		
	} 
}
