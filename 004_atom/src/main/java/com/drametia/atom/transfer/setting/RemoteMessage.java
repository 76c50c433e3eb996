/*
 * Fixed Chinese message texts for the outcomes of login, logout, project-file password checks and
 * password changes, plus one for a missing edit permission. They are kept as constants so that
 * every caller shows or compares exactly the same string.
 */
package com.drametia.atom.transfer.setting;

public class RemoteMessage {


    /*************************************职责相关消息*************************************/

    /*** 用户名或密码错误 */
    public static final String USER_OR_PASSWORD_ERROR = "用户名或密码错误";
    
    /*** 用户已登录 */
    public static final String USER_ALREADY_LOGIN = "该用户已登录，如果要使用本账户登录，请先将已登录的本账户退出！";

    /** 登录成功 */
    public static final String LOGIN_SUCCESS = "登录成功";
    
    /** 登录失败 */
    public static final String LOGIN_FAIL = "登录失败";

    /** 退出成功 */
    public static final String LOGOUT_SUCCESS = "退出成功";
    
    /** 退出失败 */
    public static final String LOGOUT_FAIL = "退出失败";
	
    /*** 工程文件密码错误 */
	public static final String PROJECT_PASSWORD_ERROR = "工程文件密码错误";
    
    /** 修改工程文件密码成功 */
    public static final String MODIFY_PROJECTPASSWORD_SUCCESS = "修改工程文件密码成功";
    
    /** 修改工程文件密码失败 */
    public static final String MODIFY_PROJECTPASSWORD_FAIL = "修改工程文件密码失败";
    
    /**用户没有该工程文件的编辑权限*/
	public static final String USER_NO_PROJECT_MODIFY_PERMISSION = "用户没用工程文件编辑权限";
    

}
