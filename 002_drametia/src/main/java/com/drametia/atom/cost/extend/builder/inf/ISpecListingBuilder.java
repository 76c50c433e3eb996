package com.drametia.atom.cost.extend.builder.inf;

import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;

/**
 * @filename ISpecListingBuilder.java
 * @description 单位工程模型构建接口
 * 单位工程中的费用数据
 * 建筑
 * 安装：安装材料
 * 给排水
 * 电气：电气设备
 * 通风空调：通风空调设备
 * 
 * 当单位工程行数过多时，大部分的构建过程可以
 * 降级延迟处理
 * 如表格数据处理：将原始的表格数据作为非模型数
 * 据存储。等待用户操作处理表格时，再进行构建
 *  */
public interface ISpecListingBuilder {
	
    /**
     * Builds the spec listing for unitProject from the cost data at costDataPath, using the
     * template chosen by templateIndex.
     */
    void buildSpecListing(UnitProject unitProject,String costDataPath,int templateIndex);
	
	/**
	 * @description：工程调查构建
	 * @param unitProjFile 构建工程文件
	 */
	public void buildSurvey(String unitProjFile);
	
	/**
	 * @description 分部工程构建
	 */
	public void buildGrpListing(boolean isAttach);
	
	/**
	 * @description 分部分项费用汇总
	 */
	public void buildStepCost(CostQuota tempCostQuota,boolean isAttach);
	
	/**
	 * @description 单位工程构成项目：形成带树结构的造价文件
	 */
	public SpecListing getSpecListing();

	/**
	 * @description 单项工程构建外围知识
	 */
	public void buildGCTZ();
}
