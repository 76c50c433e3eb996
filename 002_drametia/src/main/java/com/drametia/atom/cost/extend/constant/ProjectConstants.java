/*
 * Holds shared string constants for the project module: a service name, and relative folder and
 * file paths for rule templates and survey templates at the project, sub-project, unit project and
 * listing levels, plus a survey file path under a survey folder.
 */
package com.drametia.atom.cost.extend.constant;

/**
 * 项目管理模块使用到的常量定义
 * 
 * 
 */
public class ProjectConstants {
	public static final String PROJECT_NOTICE_SERVICE = "projectNoticeAction";

	//规则模板目录
	public static final String RULE_TEMPLATE_FOLDER = "project/rules";
	//问卷调查模板目录
	public static final String SURVEY_TEMPLATE_FOLDER = "surveys";
	//问卷调查模板
	public static final String SURVEY_TEMPLATE = "Survey.xml";
	//项目问卷调查
	public static final String SURVEY_PROJECT_FILE = "ProjectSurvey.xml";
	//分部分项问卷调查
	public static final String SURVEY_SUBPROJECT_FILE = "SubProjectSurvey.xml";
	//单位工程问卷调查
	public static final String SURVEY_UNITPROJECT_FILE = "UnitProjectSurvey.xml";
	//清单问卷调查
	public static final String SURVEY_SPECLISTING_FILE = "SpecListingSurvey.xml";
	//XML项目问卷调查
	public static final String SURVEY_XML_PROJECT_FILE = "survey/XMLProjectSurvey.xml";

}
