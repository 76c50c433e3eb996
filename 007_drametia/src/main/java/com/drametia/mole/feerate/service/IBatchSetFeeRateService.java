package com.drametia.mole.feerate.service;

import com.drametia.atom.cost.business.project.Project;

/**
 * 批量设置（或恢复）工程的费率
 */
public interface IBatchSetFeeRateService {

	/**
	 * 按数据设置费率并重新应用到各单位工程
	 * 
	 * @param model 设置数据；恢复默认费率时可为 null
	 */
	void batchSetFeeRate(BatchSetFeeRateModel model);

	/**
	 * 批量设置后重新计算缩短定额工期增加费率（按工程保存的工期缩短比例）
	 */
	void calcSDGCFRate(Project project, BatchSetFeeRateModel model);
}
