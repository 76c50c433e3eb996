package com.drametia.basic.ui.grid.intf;

import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;

/**
 * 包装另一个列标签提供器的适配器（如列锁定时），可取回被包装的原提供器。
 */
public interface ILabelProviderAdapter {

	/**
	 * @return 被包装的原标签提供器
	 */
	DefaultColumnLabelProvider getOrgLabelProvider();

	/**
	 * 设置单元格样式名
	 */
	void setStyleName(String styleName);
}
