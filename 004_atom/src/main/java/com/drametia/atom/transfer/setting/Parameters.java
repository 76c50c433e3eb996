/*
 * String constants shared by the client. It holds the OSGi property key for the workspace
 * location, the relative URLs and form field names for logging in and out, the query flag that
 * marks a failed login, and the display names of four user roles.
 */
package com.drametia.atom.transfer.setting;

public class Parameters {

	/**
	 * The property key under which an Eclipse/OSGi runtime exposes the instance (workspace)
	 * location.
	 */
	public static final String WORKSPACE_PATH = "osgi.instance.area";

    /*************************************Web Definition*************************************/

    /*** 系统入口URL */
    public static final String SERVICE_ENTRY = "service/rcpServiceAction.action";
    
    /*** 系统登陆URL */
    public static final String LOGIN_ENTRY = "loginAction.action";
    
    /*** 系统登陆请求URL */
    public static final String LOGIN_URL = "j_acegi_security_check.acl";
    
    /*** 系统退出URL */
    public static final String LOGOUT_URL = "j_acegi_logout.acl";
    
    /*** 用户名字段 */
    public static final String LOGIN_USERNAME = "j_username";
    
    /*** 密码字段 */
    public static final String LOGIN_PASSWORD = "j_password";
    
    /*** 登录错误标志 */
    public static final String LOGIN_ERROR_FLAG = "?login_error=";
    
    /** 造价员 */
	public static final String ROLE_AUTHOR = "造价员";
	/** 管理人员 */
	public static final String ROLE_MANAGER = "管理人员";
	/** 数据维护人员 */
	public static final String ROLE_MAINTAIN = "数据维护人员";
	/** 材料供应商*/
	public static final String ROLE_VENDOR = "材料供应商";

}
