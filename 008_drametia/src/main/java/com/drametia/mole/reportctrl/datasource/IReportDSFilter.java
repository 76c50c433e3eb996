package com.drametia.mole.reportctrl.datasource;

/**
 * 报表数据过滤器：决定报表数据集中的一行是否不打印。
 */
public interface IReportDSFilter {

	/**
	 * @param data 报表数据集中的一行
	 * @return true 表示过滤掉（不打印）该行
	 */
	boolean isFilter(Object data);
}
