package com.drametia.atom.cost.extend.builder.inf;

import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;

/**
 * @filename IUnitProjectBuilder.java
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
public interface IUnitProjectBuilder {
	/**
	 * 构建单项工程文件，单项工程文件可能是独立的文件，也可能是
	 * 工程其中的一部分，因此，在构建过程，需要对关键信息处理
	 * 如：工程配置文件记录，cost分析数据等。
	 * 
	 * 目前模型所有的属性都由项目数据进行传递，但费用数据和规则
	 * 数据却未由项目工程进行转递，因此目前费用文件数据和规则数
	 * 据不通过项目工程传递。在工程的后期，采用projectBuidler，
	 * 由工程进行传递。
	 * 
	 * 规则数据目前由系统维护，不通过项目进行构建维护，因此也暂时不考虑。
	 * @param costPathName
	 */
	void buildUnitProject(SubProject subProject ,String costPathName,String mole,int index,String ordertName);
	
	/**
	 * @description：工程调查构建
	 * @param filePath 构建工程文件
	 */
	public void buildSurvey(String filePath);

	/**
	 * @param costQuota tempCostQuota
	 */
	public void buildRuleList(CostQuota costQuota);

	/**
	 * Builds the condition settings from costQuota.
	 */
	void buildCondSet(CostQuota costQuota);

	/**
	 * Builds the cost tables from costQuota.
	 */
	void buildCostTab(CostQuota costQuota);

	/**
	 * Builds the cost table templates from costQuota.
	 */
	void buildCostTabTemplate(CostQuota costQuota);

	/**
	 * Builds from the unit project cost file path and the mon file path.
	 */
	void buildMonfile(String uprojCost,String uprojMon);

	/**
	 * 获取单位工程
	 * @return 单位工程
	 */
	public UnitProject getUnitProject();

	/**
	 * Overload of buildCondSet that also takes the temp string.
	 */
	void buildCondSet(CostQuota costQuota, String temp);

	/**
	 * Builds the GCTZ data for the unit project.
	 */
	void buildGCTZ();
}
