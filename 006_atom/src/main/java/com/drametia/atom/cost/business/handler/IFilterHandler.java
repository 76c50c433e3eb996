package com.drametia.atom.cost.business.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

/**
 * 过滤处理器接口
 */
public interface IFilterHandler {

	/**
	 * 过滤数据
	 * @param data
	 * @return
	 */
	boolean filter(BaseItem data);

}
