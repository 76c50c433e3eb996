package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.cost.business.project.Project;

import java.util.Collection;
import java.util.Map;

/**
 * 报表填充数据：为报表提供参数和数据集。实现类由报表配置的数据源类名（dsClassPath）指定，须有无参构造。
 */
public interface IReportFillData {

	/**
	 * 获取报表参数
	 * 
	 * @param project 当前工程
	 * @return 参数名到参数值
	 */
	Map<String, Object> getParamaters(Project project);

	/**
	 * 获取报表数据集，每个元素为报表的一行数据
	 * 
	 * @param project 当前工程
	 * @param config 报表配置
	 * @return 数据集
	 */
	Collection<?> getDSCollection(Project project, ReportConfig config);
}
