/*
 * Drops a Material whose market price is zero, as NumberUtil.doubleIsZero judges it; every
 * non-Material item passes.
 */
package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.support.tools.NumberUtil;

/**
 * 材料预算价格过滤条件
 */
public class MatePriceFilterHandler implements IFilterHandler{

	@Override
	public boolean filter(BaseItem data) {
		if(data instanceof Material){
			Material material = (Material)data;
			return !NumberUtil.doubleIsZero(material.getMarketPrice());
		}
		return true;
	}

}
