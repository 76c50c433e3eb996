/*
 * Contract for extended properties stored as entries of one JSON object, kept on a BaseItem under
 * the region key "R_P". Each implementation only supplies its entry key, and the default methods
 * read and write that entry.
 */
package com.drametia.atom.core.costlib.baseitem.extendprop;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.support.tools.StringUtil;

public interface IDefExtendPropProc {

	String REGION_PROP = "R_P";
	
	String getPropKey();

	default void setValue(BaseItem bItem, String rgbValue){
		JSONObject ct = bItem.getExtendProp(REGION_PROP);
		// On first use an empty region object is created and attached before anything is written
		// into it.
		if(ct==null){
			ct = new JSONObject();
			bItem.setExtendProp(ct, REGION_PROP);
		}

		// A null or empty value deletes the entry instead of storing an empty string.
		if(StringUtil.isStringEmptyOrNull(rgbValue)){
			ct.remove(getPropKey());
			return;
		}
		ct.put(getPropKey(), rgbValue);
	}

	default String getValue(BaseItem bItem){
		JSONObject ct = bItem.getExtendProp(REGION_PROP);
		// Returns null when the item has no region object yet.
		if(ct==null)
			return null;
		return ct.getString(getPropKey());
	}
}
