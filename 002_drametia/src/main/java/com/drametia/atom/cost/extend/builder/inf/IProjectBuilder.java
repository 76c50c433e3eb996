package com.drametia.atom.cost.extend.builder.inf;

import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.project.model.ProjectDataModel;

/**
 * @description 工程结构构建接口
 * 项目可能来源于多种数据模型，因此在构建时，不管
 * 何种数据结构，均需要转化为ProjectData统一结构，然
 * 后在数据结构向工程模型转换的过程中，处理好工程树结
 * 构及工程目录树的拼接。
 * 
 * 新的工程模型构建器，如果保持原有的数据结构，只需要
 * 按照序列构建模型即可，如果是新的数据结构，则需要重
 * 新实现对模型属性等的构建。
 */
public interface IProjectBuilder {
	/**
	 * @description 构建建设项目信息
	 * @param projectModelData　建设项目数据
	 */
	public void buildProjectInfo(ProjectDataModel projectModelData);
	
	
	/**
	 * @description 构建建设项目参数
	 * @param projectData　建设项目数据
	 */
	public void buildProjectParams(ProjectDataModel projectData);
	
	/**
	 * @description 构建工程费用定额
	 * @param projectData　建设项目数据
	 */
	public void buildCostQuota(ProjectDataModel projectData,CostQuota tempQuota);
	
	/**
	 * @description 构建工程调查信息
	 * @param projectData　建设项目数据
	 */
	public void buildSurvey(ProjectDataModel projectData);
	
	
	/**
	 * @description 构建小数精度信息
	 */
	public void buildPrecisionRules();
	
	/**
	 * @description 构建单价预算信息
	 */
	public void buildUnitPreRules();
	
	/**
	 * @description 构建默认分析方法，封装定额库缓存填充方式
	 */
	public void buildDefaultPolicyFile();
	
	/**
	 * @description 构建工程扩展信息
	 */
	public void buildProjectExtend();
	
	/**
	 * @description 获取构建好的工程
	 * @return 构建好的工程
	 */
	public Project getProject();
	
	/**
	 * @description 构建单价/价差固化文件
	 */
	public void buildPriceFixFile();
	
	/**
	 * @description 构建挂接的厂商知识
	 */
	public void buildGCTZ();
}
