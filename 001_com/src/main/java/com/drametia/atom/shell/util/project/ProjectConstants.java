/*
 * Holds shared string constants: a service name, plus relative paths and file names for rule
 * templates, survey templates and the default precision settings.
 */
package com.drametia.atom.shell.util.project;

public class ProjectConstants {
    public static final String PROJECT_NOTICE_SERVICE = "projectNoticeAction";
    
    // 规则模板文件夹
    public static final String RULE_TEMPLATE_FOLDER = "project/rules";
    // 指标情况模板
    public static final String SURVEY_TEMPLATE_FOLDER = "surveys";
    public static final String SURVEY_TEMPLATE = "Survey.xml";
    // 默认的精度设置文件
    public static final String PRECISION_SETTING_FILE = "project/precision/default.xml";
}
