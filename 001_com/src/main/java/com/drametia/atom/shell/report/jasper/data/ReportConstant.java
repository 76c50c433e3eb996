/*
 * Collects fixed names shared by the report code: report database and list file names, report
 * database labels, the user report folder, scheme labels, and the parameter tags for subreport
 * directories.
 */
package com.drametia.atom.shell.report.jasper.data;

public class ReportConstant {
	/**
	 * The same text that ReportAssistant writes as the remark of a project's scheme.
	 */
	public static final String PROJECT_REPORT_SCHEME = "工程打印方案";
	public static final String REPORT_DB_FILE = "ReportDB.xml";
	public static final String REPORT_LIST_FILE = "reportList.xml";
	public static final String SCHEME_FILE = "schemeList.xml";
	public static final String REPORT_08_DB = "08清单";
	public static final String REPORT_QUOTA_DB = "定额计价";
	public static final String REPORT_13_DB = "13清单";
	public static final String USER_REPORT_DB = "用户报表";
	public static final String USER_REPORT_SCHEME = "用户方案";

	public static final String REPORT_ROOT_DIR_TAG = "SUBREPORT_DIR";
	public static final String USER_REPORT_ROOT_DIR_TAG = "USER_SUBREPORT_DIR";

	public static final String USER_REPORT_FOLDER = "userReport";

	public static final String USER_REPORT_SCHEME_NAME = "<用户自定义方案>";
	public static final String REPORT_17_DIR_TAG = "REPORT_17_DIR";
}
