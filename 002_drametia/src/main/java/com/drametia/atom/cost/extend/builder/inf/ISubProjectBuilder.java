package com.drametia.atom.cost.extend.builder.inf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;

/**
 * @description 单项工程构建接口
 */
public interface ISubProjectBuilder {
	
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
	 * @param costDataPath
	 */
	public void buildSubProject(Project parent,String costDataPath,int templateIndex);
	
	/**
	 * @description：工程调查构建
	 * @param subProjFile 构建工程文件
	 */
	public void buildSurvey(String subProjFile);
	
	/**
	 * 单项工程构建项目：形成带树结构的造价文件
	 */
	public SubProject getSubProject();
}
